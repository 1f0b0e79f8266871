package com.alibaba.apm.stat;

import com.alibaba.apm.common.store.StoreHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adds up stat lines over intervals aligned to the clock and hands each closed interval, one
 * formatted line per entry, to its store handler. An interval is closed by StatLogController,
 * and written on its next pass so that late updates still land in it.
 */
public class StatLogger {

    private final String loggerName;

    private final StoreHandler storeHandler;

    private final StatLogFormatter statLogFormatter;

    private final long intervalMillis;

    private final int maxEntryCount;

    private final boolean skipWhenFull;

    private final char entryDelimiter;

    private final char keyDelimiter;

    private final char valueDelimiter;

    private volatile Interval current;

    private Interval closed;

    public StatLogger(String loggerName, StoreHandler storeHandler, StatLogFormatter statLogFormatter,
                      long intervalMillis, int maxEntryCount, boolean skipWhenFull,
                      char entryDelimiter, char keyDelimiter, char valueDelimiter) {
        this.loggerName = loggerName;
        this.storeHandler = storeHandler;
        this.statLogFormatter = statLogFormatter;
        this.intervalMillis = intervalMillis;
        this.maxEntryCount = maxEntryCount;
        this.skipWhenFull = skipWhenFull;
        this.entryDelimiter = entryDelimiter;
        this.keyDelimiter = keyDelimiter;
        this.valueDelimiter = valueDelimiter;
        this.current = new Interval(System.currentTimeMillis());
    }

    public String getLoggerName() {
        return loggerName;
    }

    public StatEntry stat(String... keys) {
        return new StatEntry(this, keys);
    }

    /**
     * The totals of entry in the current interval. When the interval is full a new entry is
     * dropped if skipWhenFull, otherwise the interval is closed early.
     */
    StatEntryFunc func(StatEntry entry, int size) {
        Interval interval = current;
        StatEntryFunc func = interval.entries.get(entry);
        if (func == null) {
            if (interval.entries.size() >= maxEntryCount) {
                if (skipWhenFull) {
                    return null;
                }
                roll(System.currentTimeMillis(), true);
                interval = current;
            }
            func = interval.entries.computeIfAbsent(entry, e -> new StatEntryFunc(size));
        }
        return func;
    }

    /**
     * Writes the interval closed last time, then closes the current one when it is due (or at
     * once when force).
     */
    synchronized void roll(long now, boolean force) {
        if (closed != null) {
            write(closed);
            closed = null;
        }
        if (force || now >= current.time + intervalMillis) {
            closed = current;
            current = new Interval(now);
        }
    }

    private void write(Interval interval) {
        StringBuilder builder = new StringBuilder(256);
        for (Map.Entry<StatEntry, StatEntryFunc> entry : interval.entries.entrySet()) {
            builder.setLength(0);
            storeHandler.store(statLogFormatter.format(entry, builder, interval.time, loggerName,
                    entryDelimiter, keyDelimiter, valueDelimiter));
        }
        storeHandler.flush();
    }

    private final class Interval {

        final long time;

        final Map<StatEntry, StatEntryFunc> entries = new ConcurrentHashMap<StatEntry, StatEntryFunc>();

        Interval(long now) {
            this.time = now - now % intervalMillis;
        }
    }
}
