package com.alibaba.metrics;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): a value
 * read when reported.
 */
public interface Gauge<T> extends Metric {

    T getValue();

    long lastUpdateTime();
}
