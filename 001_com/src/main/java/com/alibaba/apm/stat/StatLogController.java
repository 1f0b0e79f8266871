/*
 * Keeps one stat logger per name in a shared map and, after start, rolls each of them once a
 * second on a single scheduled thread; stop cancels that thread and drains every logger. A logger
 * that throws while rolling is logged and skipped, so the rest still roll.
 */
package com.alibaba.apm.stat;

import com.alibaba.apm.common.log.TraceLogger;
import com.taobao.eagleeye.NamedThreadFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one stat logger per name and, once started, passes over all of them every second,
 * loggers created after start included.
 */
public final class StatLogController {

    private static final Map<String, StatLogger> STAT_LOGGERS = new ConcurrentHashMap<String, StatLogger>();

    private static ScheduledExecutorService roller;

    private StatLogController() {
    }

    public static StatLogger createLoggerIfNotExists(StatLoggerBuilder builder) {
        // builder.create runs only for a new name; a second builder with the same name gets the
        // existing logger, and its own settings are not used.
        return STAT_LOGGERS.computeIfAbsent(builder.getLoggerName(), name -> builder.create());
    }

    public static synchronized void start() {
        if (roller == null) {
            roller = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("apm-StatLogController-roller", true));
            roller.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    rollAll(false);
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Stops the passes and writes out what every logger holds.
     */
    public static synchronized void stop() {
        if (roller != null) {
            roller.shutdownNow();
            roller = null;
            // The forced roll writes any interval closed on an earlier pass and closes each
            // current one; the unforced roll after it then writes those just closed.
            rollAll(true);
            rollAll(false);
        }
    }

    private static void rollAll(boolean force) {
        long now = System.currentTimeMillis();
        for (StatLogger statLogger : STAT_LOGGERS.values()) {
            try {
                statLogger.roll(now, force);
            } catch (Throwable t) {
                TraceLogger.warn("fail to roll stat logger " + statLogger.getLoggerName(), t);
            }
        }
    }
}
