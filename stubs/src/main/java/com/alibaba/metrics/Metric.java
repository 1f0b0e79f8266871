package com.alibaba.metrics;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): a metric
 * the registry holds.
 */
public interface Metric {
}
