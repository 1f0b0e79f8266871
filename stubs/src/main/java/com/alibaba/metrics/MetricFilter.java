package com.alibaba.metrics;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): which
 * metrics a reporter reports.
 */
public interface MetricFilter {

    MetricFilter ALL = (name, metric) -> true;

    boolean matches(MetricName name, Metric metric);
}
