package com.alibaba.metrics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): counts,
 * successes, error codes and total duration (ms) of calls.
 */
public class Compass implements Metric {

    private long count;

    private long successCount;

    private long durationMillis;

    private final Map<String, Long> errorCodes = new TreeMap<String, Long>();

    public void update(long duration, TimeUnit unit) {
        update(duration, unit, true, null, null);
    }

    public synchronized void update(long duration, TimeUnit unit, boolean isSuccess, String errorCode, String addon) {
        count++;
        durationMillis += unit.toMillis(duration);
        if (isSuccess) {
            successCount++;
        } else if (errorCode != null) {
            errorCodes.merge(errorCode, 1L, Long::sum);
        }
    }

    /**
     * {count, success count, total duration ms}
     */
    public synchronized long[] snapshot() {
        return new long[] {count, successCount, durationMillis};
    }

    public synchronized Map<String, Long> errorCodeCounts() {
        return new TreeMap<String, Long>(errorCodes);
    }
}
