package com.alibaba.apm.common.schedule;

/**
 * A task the schedule service runs every getIntervalWithMills() ms.
 */
public interface ScheduleTask {

    void run() throws Exception;

    long getIntervalWithMills();
}
