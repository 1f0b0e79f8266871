package com.alibaba.metrics;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): how
 * important a metric is.
 */
public enum MetricLevel {
    TRIVIAL, MINOR, NORMAL, MAJOR, CRITICAL
}
