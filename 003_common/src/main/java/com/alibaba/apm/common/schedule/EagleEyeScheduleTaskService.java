/*
 * Collects periodic tasks and, once started, runs each one at a fixed rate on a single shared
 * worker thread, so tasks run one after another and a slow task delays the others. Tasks must be
 * added before start, because ones added later are never scheduled. Each task's first run is
 * aligned to five seconds before a whole minute. Stop shuts the static pool down for good, so a
 * later start is rejected by the executor.
 */
package com.alibaba.apm.common.schedule;

import com.alibaba.apm.common.factory.NamedThreadFactory;
import com.alibaba.apm.common.log.TraceLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * schedule task service
 */
public class EagleEyeScheduleTaskService implements ScheduleTaskServiceInterface {
    private static final EagleEyeScheduleTaskService SINGLETON = new EagleEyeScheduleTaskService();

    public static EagleEyeScheduleTaskService getInstance() {
        return SINGLETON;
    }

    private static ThreadFactory namedThreadFactory = new NamedThreadFactory("eagleeye-profile-schedule-worker", true);

    private static ScheduledThreadPoolExecutor scheduledThreadPool = new ScheduledThreadPoolExecutor(1, namedThreadFactory);
    private static List<ScheduleTask> taskList = new ArrayList<ScheduleTask>();

    @Override
    public void addScheduleTask(ScheduleTask task) {
        taskList.add(task);
    }

    @Override
    public void start() {
        // Delayed runs still pending when the pool shuts down are dropped rather than run.
        scheduledThreadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        for (ScheduleTask task : taskList) {
            // Calling start twice schedules each task twice.
            scheduledThreadPool.scheduleAtFixedRate(
                    new TaskWrapper(task),
                    delay(),
                    task.getIntervalWithMills(),
                    TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void stop() {
        try {
            final int awaitTimeMills = 1000;
            scheduledThreadPool.shutdown();
            boolean done = false;
            if (awaitTimeMills > 0) {
                try {
                    done = scheduledThreadPool.awaitTermination(awaitTimeMills, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // ignore
                }
            }
            if (!done) {
                // Tasks still running after the one-second wait are sent an interrupt.
                scheduledThreadPool.shutdownNow();
            }
            TraceLogger.warn("[INFO] eagleeye-profile-schedule-worker: worker ThreadPool shutdown successfully");
        } catch (Exception e) {
            // ignore
        }
    }

    private static class TaskWrapper implements Runnable {
        final ScheduleTask task;

        TaskWrapper(ScheduleTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Throwable ex) {
                TraceLogger.warn("[WARN] exception while running ScheduleTask: " + task.getClass().getSimpleName(), ex);
            }
        }
    }


    private static long delay() {
        long currentTimeMillis = System.currentTimeMillis();
        // Example: 30000 ms into a minute, the target is 55000 ms into that same minute, giving a
        // delay of 25000 ms.
        long clockOnTheWall = (currentTimeMillis / (1000 * 60) + 1) * 1000 * 60 - 5000;//预期第一次执行时间，倒数5秒
        long delay = clockOnTheWall - currentTimeMillis;
        // Example: 57000 ms into a minute the delay is -2000 ms, so a minute is added and the
        // first run comes 58000 ms later, at 55 s of the next minute.
        if (delay <= 5) {
            //已经过了预期5倒数秒的时间，等下一分钟
            delay += (60 * 1000);
        }
        return delay;
    }
}
