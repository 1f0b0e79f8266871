package com.alibaba.metrics;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): a gauge
 * whose value is read anew at each report.
 */
public abstract class PersistentGauge<T> implements Gauge<T> {

    @Override
    public long lastUpdateTime() {
        return System.currentTimeMillis();
    }
}
