package com.alibaba.apm.stat;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * The running totals of one stat line; their number is fixed by the first values added.
 */
public class StatEntryFunc {

    private final AtomicLongArray values;

    StatEntryFunc(int size) {
        this.values = new AtomicLongArray(size);
    }

    void add(long... addends) {
        for (int i = 0; i < addends.length && i < values.length(); i++) {
            values.addAndGet(i, addends[i]);
        }
    }

    public void appendTo(StringBuilder sb, char delimiter) {
        for (int i = 0; i < values.length(); i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(values.get(i));
        }
    }
}
