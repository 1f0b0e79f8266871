package com.alibaba.metrics;

import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): a metric
 * set whose values are recomputed by getValueInternal() at most once per time-to-live.
 */
public abstract class CachedMetricSet implements MetricSet {

    private final long ttlMillis;

    private final Clock clock;

    private volatile long lastRefresh = Long.MIN_VALUE / 2;

    protected CachedMetricSet(long dataTTL, TimeUnit unit, Clock clock) {
        this.ttlMillis = unit.toMillis(dataTTL);
        this.clock = clock;
    }

    protected abstract void getValueInternal();

    public synchronized void refreshIfNecessary() {
        long now = clock.getTime();
        if (now - lastRefresh >= ttlMillis) {
            getValueInternal();
            lastRefresh = now;
        }
    }
}
