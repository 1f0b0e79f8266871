/*
 * Runs the five JVM metric exposers on one daemon worker thread, each at its own fixed rate. Their
 * first runs are aligned to 5 seconds before the next minute boundary. start and stop are each
 * guarded by a compare-and-set on one flag, so repeated calls do nothing until the state flips.
 * Tasks share the single thread, so a slow task delays the others.
 */
package com.taobao.eagleeye;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 定时任务调度器
 */
class ScheduleTaskController {

    /**
     * 单线程的调度线程池
     */
    private static final ScheduledThreadPoolExecutor scheduleThreadPool = new ScheduledThreadPoolExecutor(1,
            new NamedThreadFactory("EagleEye-ScheduleTaskController-worker", true));

    /**
     * false until start succeeds and again after stop.
     */
    private static AtomicBoolean running = new AtomicBoolean(false);

    /**
     * 将定时任务注册到调度线程池，间隔一定的时间间隔，循环执行
     *
     * @param task 定时任务
     */
    static void addTask(ScheduleTask task) {
        // A null task is ignored, and scheduling failures are logged instead of thrown.
        if (task != null) {
            try {
                long intervalMillis = task.getIntervalMillis();
                // Every task gets the same aligned first delay, and after that its own interval,
                // for example 60000 ms or 3600000 ms.
                scheduleThreadPool.scheduleAtFixedRate(
                        new TaskWrapper(task),
                        delay(),
                        intervalMillis,
                        TimeUnit.MILLISECONDS);

                EagleEye.selfLog("[INFO] scheduled task " + task.getClass().getSimpleName() + ", intervalMillis=" + intervalMillis);
            } catch (Throwable t) {
                EagleEye.selfLog("[ERROR] fail to schedule task:" + task.getClass().getSimpleName(), t);
            }
        }
    }

    /**
     * Returns the time until 5 seconds before the next whole minute. At 90000 ms: 90000/60000 = 1,
     * (1+1)*60000 - 5000 = 115000, so the delay is 25000. At 117000 ms the result is -2000, which
     * is at most 5, so 60000 is added to give 58000.
     */
    private static long delay() {
        long currentTimeMillis = System.currentTimeMillis();
        long clockOnTheWall = ((currentTimeMillis / 1000L / 60L + 1L) * 1000L * 60L) - 5000L;
        long delay = clockOnTheWall - currentTimeMillis;
        if (delay <= 5L) {
            delay += 60000L;
        }
        return delay;
    }


    /**
     * Catches and logs exceptions from a run, because an exception reaching scheduleAtFixedRate
     * would cancel that task's later runs.
     */
    private static class TaskWrapper implements Runnable {

        final ScheduleTask task;

        TaskWrapper(ScheduleTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Exception ex) {
                EagleEye.selfLog("[WARN] exception while running ScheduleTask: " + task.getClass().getSimpleName(), ex);
            }
        }
    }

    static void start() {
        if (running.compareAndSet(false, true)) {

            // After shutdown, delayed runs still waiting in the queue are dropped instead of
            // executed.
            scheduleThreadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

            // class loading info
            addTask(new ScheduleClassLoadingInfoExposer());
            // gc info
            addTask(new ScheduleGcInfoExposer());
            // memory info
            addTask(new ScheduleMemoryInfoExposer());
            // os info
            addTask(new ScheduleOsInfoExposer());
            // runtime info
            addTask(new ScheduleRuntimeInfoExposer());
        }
    }

    static void stop() {

        if (running.compareAndSet(true, false)) {

            // Shuts the pool down, allowing 5000 ms for it to finish.
            EagleEyeCoreUtils.shutdownThreadPool(scheduleThreadPool, 5 * 1000);
            EagleEye.selfLog("[INFO] ScheduleTaskController: worker ThreadPool shutdown successfully");
        }
    }


    private ScheduleTaskController() {

    }
}
