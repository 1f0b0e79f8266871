/*
 * Collects the settings of one stat log, each setter returning the builder so calls chain.
 * buildSingleton hands the builder to StatLogController, which returns the logger already
 * registered under this name or makes one from this builder. create opens a rolling file appender
 * for the log and converts the seconds interval to milliseconds, the unit StatLogger aligns its
 * time slots to.
 */
package com.taobao.eagleeye;

import java.util.concurrent.TimeUnit;

/**
 * Builds a stat log EAGLEEYE_LOG_DIR/name.log. Defaults and the interval rule are those of
 * com.alibaba.apm.stat.StatLoggerBuilder.
 */
public final class StatLoggerBuilder {

    private final String loggerName;

    private int intervalSeconds = 60;

    private int maxFileSizeMB = 100;

    private int maxBackupIndex = 1;

    private int maxEntryCount = 40000;

    /**
     * No setter changes this, so every stat log built here separates entries with '|'.
     */
    private char entryDelimiter = '|';

    private char keyDelimiter = ',';

    private char valueDelimiter = ',';

    private boolean skipWhenFull = false;

    StatLoggerBuilder(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public StatLoggerBuilder intervalSeconds(int intervalSeconds) {
        // The interval is checked before it is stored, so a rejected value leaves the earlier one
        // in place.
        com.alibaba.apm.stat.StatLoggerBuilder.validateInterval(intervalSeconds);
        this.intervalSeconds = intervalSeconds;
        return this;
    }

    public StatLoggerBuilder maxFileSizeMB(int maxFileSizeMB) {
        this.maxFileSizeMB = maxFileSizeMB;
        return this;
    }

    public StatLoggerBuilder maxBackupIndex(int maxBackupIndex) {
        this.maxBackupIndex = maxBackupIndex;
        return this;
    }

    public StatLoggerBuilder maxEntryCount(int maxEntryCount) {
        this.maxEntryCount = maxEntryCount;
        return this;
    }

    public StatLoggerBuilder keyDelimiter(char keyDelimiter) {
        this.keyDelimiter = keyDelimiter;
        return this;
    }

    public StatLoggerBuilder valueDelimiter(char valueDelimiter) {
        this.valueDelimiter = valueDelimiter;
        return this;
    }

    public StatLoggerBuilder skipWhenFull(boolean skipWhenFull) {
        this.skipWhenFull = skipWhenFull;
        return this;
    }

    StatLogger create() {
        // The long factors keep the byte count from overflowing int: 100 MB gives 104857600 bytes,
        // and sizes of 2048 MB or more stay positive.
        EagleEyeAppender appender = new EagleEyeRollingFileAppender(EagleEye.EAGLEEYE_LOG_DIR + loggerName + ".log",
                maxFileSizeMB * 1024L * 1024L, maxBackupIndex, true);
        // With the default 60 seconds the logger gets 60000 ms slots, so a stat recorded at 125000
        // ms falls in the slot starting at 120000.
        return new StatLogger(loggerName, appender, TimeUnit.SECONDS.toMillis(intervalSeconds), maxEntryCount,
                skipWhenFull, entryDelimiter, keyDelimiter, valueDelimiter);
    }

    /**
     * The logger of this name, made by the first builder that asks for it.
     */
    public StatLogger buildSingleton() {
        return StatLogController.createLoggerIfNotExists(this);
    }
}
