package com.taobao.eagleeye;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one stat logger per name. A single roller thread closes each logger's slot when its
 * time is up, and a writer thread writes the closed slot to the logger's file 200 ms later, one
 * line per entry: time|statType|keys|values.
 */
public final class StatLogController {

    private static final Map<String, StatLogger> STAT_LOGGERS = new NonBlockingHashMap<String, StatLogger>();

    private static final ScheduledThreadPoolExecutor ROLLER =
            new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("EagleEye-StatLogController-roller", true));

    private static final ScheduledThreadPoolExecutor WRITER =
            new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("EagleEye-StatLogController-writer", true));

    /**
     * Lets updates that read the slot just before it closed land in it before it is written.
     */
    private static final int STAT_ENTRY_COOL_DOWN_MILLIS = 200;

    private static final FastDateFormat DATE_FORMAT = new FastDateFormat();

    private StatLogController() {
    }

    public static Map<String, StatLogger> getAllStatLoggers() {
        return Collections.unmodifiableMap(STAT_LOGGERS);
    }

    static StatLogger createLoggerIfNotExists(StatLoggerBuilder builder) {
        String loggerName = builder.getLoggerName();
        StatLogger statLogger = STAT_LOGGERS.get(loggerName);
        if (statLogger == null) {
            synchronized (StatLogController.class) {
                if ((statLogger = STAT_LOGGERS.get(loggerName)) == null) {
                    statLogger = builder.create();
                    STAT_LOGGERS.put(loggerName, statLogger);
                    scheduleNextRollingTask(statLogger);
                    EagleEye.selfLog("[INFO] created statLogger[" + loggerName + "]");
                }
            }
        }
        return statLogger;
    }

    private static void scheduleNextRollingTask(final StatLogger statLogger) {
        long delayMillis = statLogger.getRollingData().getRollingTimeMillis() - System.currentTimeMillis();
        ROLLER.schedule(new Runnable() {
            @Override
            public void run() {
                roll(statLogger, false);
                scheduleNextRollingTask(statLogger);
            }
        }, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the roller, closes each logger's open slot and has it written, then stops the writer
     * once what it was given is written. The controller does not start again.
     */
    static void stop() {
        EagleEyeCoreUtils.shutdownThreadPool(ROLLER, 0);
        for (StatLogger statLogger : STAT_LOGGERS.values()) {
            roll(statLogger, true);
        }
        EagleEyeCoreUtils.shutdownThreadPool(WRITER, 2000);
        EagleEye.selfLog("[INFO] StatLogController: roller and writer shut down");
    }

    private static void roll(StatLogger statLogger, boolean force) {
        final StatRollingData data = statLogger.rolling(force);
        if (data != null) {
            WRITER.schedule(new Runnable() {
                @Override
                public void run() {
                    write(data);
                }
            }, STAT_ENTRY_COOL_DOWN_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    private static void write(StatRollingData data) {
        StatLogger statLogger = data.getStatLogger();
        String time = DATE_FORMAT.formatWithoutMs(data.getTimeSlot());
        char entryDelimiter = statLogger.getEntryDelimiter();
        StringBuilder line = new StringBuilder(256);
        try {
            for (Map.Entry<StatEntry, StatEntryFunc> entry : data.getStatEntrySet()) {
                line.setLength(0);
                line.append(time).append(entryDelimiter).append(entry.getValue().getStatType()).append(entryDelimiter);
                entry.getKey().appendTo(line, statLogger.getKeyDelimiter());
                line.append(entryDelimiter);
                entry.getValue().appendTo(line, statLogger.getValueDelimiter());
                statLogger.getAppender().append(line.append("\r\n").toString());
            }
            statLogger.getAppender().flush();
        } catch (IOException e) {
            EagleEye.selfLog("[WARN] fail to write statLogger[" + statLogger.getLoggerName() + "]", e);
        }
    }
}
