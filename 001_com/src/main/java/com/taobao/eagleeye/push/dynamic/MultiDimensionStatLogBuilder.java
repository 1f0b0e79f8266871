/*
 * Collects the entry limit, the full-slot behaviour and the key delimiter through chained setters,
 * then buildSingleton asks MultiDimensionStatLogController for the logger of this name. create
 * fixes the slot length at one second and the entry and value delimiters at '|' and ','.
 */
package com.taobao.eagleeye.push.dynamic;

import com.taobao.eagleeye.StatLogger;

/**
 * Builds a stat logger whose one-second slots MultiDimensionStatLogController rolls and pushes;
 * no file is written for it.
 */
public class MultiDimensionStatLogBuilder {

    private static final long INTERVAL_MILLIS = 1000L;

    private final String loggerName;

    private int maxEntryCount = 40000;

    private boolean skipWhenFull = false;

    private char keyDelimiter = ',';

    public MultiDimensionStatLogBuilder(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public MultiDimensionStatLogBuilder maxEntryCount(int maxEntryCount) {
        this.maxEntryCount = maxEntryCount;
        return this;
    }

    public MultiDimensionStatLogBuilder skipWhenFull(boolean skipWhenFull) {
        this.skipWhenFull = skipWhenFull;
        return this;
    }

    public MultiDimensionStatLogBuilder keyDelimiter(char keyDelimiter) {
        this.keyDelimiter = keyDelimiter;
        return this;
    }

    StatLogger create() {
        // With 1000 ms slots, a stat recorded at 2500 ms lands in the slot that starts at 2000 and
        // rolls at 3000.
        return new StatLogger(loggerName, null, INTERVAL_MILLIS, maxEntryCount, skipWhenFull, '|', keyDelimiter, ',');
    }

    public StatLogger buildSingleton() {
        return MultiDimensionStatLogController.createLoggerIfNotExists(this);
    }
}
