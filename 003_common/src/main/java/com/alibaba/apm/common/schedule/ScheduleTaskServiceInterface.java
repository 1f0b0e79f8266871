/*
 * Collects periodic tasks and starts or stops running them together.
 */
package com.alibaba.apm.common.schedule;

public interface ScheduleTaskServiceInterface {

    void addScheduleTask(ScheduleTask task);

    void start();

    void stop();
}
