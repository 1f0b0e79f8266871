/*
 * Singleton that collects ScheduleTasks and, on start, puts each one on a single fixed-rate
 * executor; stop shuts that executor down so a later start schedules the whole list afresh. Tasks
 * added while it is running wait for the next stop and start.
 */
package com.alibaba.apm.common.schedule;

import com.alibaba.apm.common.factory.NamedThreadFactory;
import com.alibaba.apm.common.log.TraceLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The schedule service of the ARMS environment, apart from EagleEye's: start runs every task
 * added so far on one daemon thread, each first after its own interval.
 */
public class ArmsScheduleTaskService implements ScheduleTaskServiceInterface {

    private static final ArmsScheduleTaskService INSTANCE = new ArmsScheduleTaskService();

    /**
     * Copy-on-write so tasks can be added while start iterates.
     */
    private final List<ScheduleTask> tasks = new CopyOnWriteArrayList<ScheduleTask>();

    private ScheduledExecutorService executor;

    private ArmsScheduleTaskService() {
    }

    public static ArmsScheduleTaskService getInstance() {
        return INSTANCE;
    }

    @Override
    public void addScheduleTask(ScheduleTask task) {
        tasks.add(task);
    }

    @Override
    public synchronized void start() {
        // A second start while running does nothing, so no task is scheduled twice.
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("arms-profile-schedule-worker", true));
        for (final ScheduleTask task : tasks) {
            // Initial delay equals the period, so with 5000 ms the first run comes at 5 s, then
            // every 5 s.
            executor.scheduleAtFixedRate(() -> {
                // Catching here keeps the task periodic: a run that threw would cancel all its
                // later runs.
                try {
                    task.run();
                } catch (Throwable t) {
                    TraceLogger.warn("exception while running ScheduleTask: " + task.getClass().getSimpleName(), t);
                }
            }, task.getIntervalWithMills(), task.getIntervalWithMills(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            // Clearing the field lets start build a fresh executor.
            executor = null;
        }
    }
}
