package com.alibaba.apm.stat;

import java.util.Arrays;

/**
 * The keys of one stat line; each method adds its values, position by position, to the line's
 * values in the current interval.
 */
public class StatEntry {

    private final StatLogger statLogger;

    private final String[] keys;

    StatEntry(StatLogger statLogger, String[] keys) {
        this.statLogger = statLogger;
        this.keys = keys;
    }

    public void count(long count) {
        add(count);
    }

    public void countAndSum(long count, long sum) {
        add(count, sum);
    }

    public void batchAdd(long... values) {
        add(values);
    }

    private void add(long... values) {
        StatEntryFunc func = statLogger.func(this, values.length);
        if (func != null) {
            func.add(values);
        }
    }

    /**
     * The keys joined by delimiter; a null key is written empty.
     */
    public void appendTo(StringBuilder sb, char delimiter) {
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            if (keys[i] != null) {
                sb.append(keys[i]);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StatEntry && Arrays.equals(keys, ((StatEntry) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }
}
