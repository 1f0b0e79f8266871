package com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Aggregates stat entries over time slots of intervalMillis, aligned to the clock. The slot being
 * filled is getRollingData(); rolling() closes it once its time is up and starts the next.
 */
public class StatLogger {

    private final String loggerName;

    private final EagleEyeAppender appender;

    private final long intervalMillis;

    private final int maxEntryCount;

    private final boolean skipWhenFull;

    private final char entryDelimiter;

    private final char keyDelimiter;

    private final char valueDelimiter;

    private final AtomicReference<StatRollingData> rollingData = new AtomicReference<StatRollingData>();

    /**
     * appender: where StatLogController writes the closed slots; null for a logger whose slots
     * another writer takes.
     */
    public StatLogger(String loggerName, EagleEyeAppender appender, long intervalMillis, int maxEntryCount,
                      boolean skipWhenFull, char entryDelimiter, char keyDelimiter, char valueDelimiter) {
        this.loggerName = loggerName;
        this.appender = appender;
        this.intervalMillis = intervalMillis;
        this.maxEntryCount = maxEntryCount;
        this.skipWhenFull = skipWhenFull;
        this.entryDelimiter = entryDelimiter;
        this.keyDelimiter = keyDelimiter;
        this.valueDelimiter = valueDelimiter;
        this.rollingData.set(newRollingData(System.currentTimeMillis()));
    }

    private StatRollingData newRollingData(long timeMillis) {
        long timeSlot = timeMillis - timeMillis % intervalMillis;
        return new StatRollingData(this, timeSlot, timeSlot + intervalMillis);
    }

    public StatEntry stat(String... keys) {
        return new StatEntry(this, keys);
    }

    public StatRollingData getRollingData() {
        return rollingData.get();
    }

    /**
     * Closes the current slot and returns it, or returns null while its time (less 5 ms) is not
     * up yet.
     */
    public StatRollingData rolling() {
        return rolling(false);
    }

    /**
     * force: closes the current slot even though its time is not up, as a stop does.
     */
    StatRollingData rolling(boolean force) {
        StatRollingData current = rollingData.get();
        long now = System.currentTimeMillis();
        if (!force && now + 5 < current.getRollingTimeMillis()) {
            return null;
        }
        StatRollingData next = newRollingData(Math.max(now, current.getRollingTimeMillis()));
        return rollingData.compareAndSet(current, next) ? current : null;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public EagleEyeAppender getAppender() {
        return appender;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public int getMaxEntryCount() {
        return maxEntryCount;
    }

    boolean isSkipWhenFull() {
        return skipWhenFull;
    }

    public char getEntryDelimiter() {
        return entryDelimiter;
    }

    public char getKeyDelimiter() {
        return keyDelimiter;
    }

    public char getValueDelimiter() {
        return valueDelimiter;
    }
}
