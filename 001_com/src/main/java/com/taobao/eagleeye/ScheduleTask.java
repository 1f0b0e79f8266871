package com.taobao.eagleeye;

/**
 * A task ScheduleTaskController runs every getIntervalMillis().
 */
public interface ScheduleTask {

    void run() throws Exception;

    long getIntervalMillis();
}
