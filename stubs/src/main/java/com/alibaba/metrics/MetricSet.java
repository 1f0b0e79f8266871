package com.alibaba.metrics;

import java.util.Map;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): metrics
 * registered under one name; each is reported as name.childName.
 */
public interface MetricSet extends Metric {

    Map<MetricName, Metric> getMetrics();
}
