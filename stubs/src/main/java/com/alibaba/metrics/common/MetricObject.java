/*
 * Holds one reported value with its metric name, timestamp, tags and level, each stored as given
 * without copying.
 */
package com.alibaba.metrics.common;

import com.alibaba.metrics.MetricLevel;

import java.util.Map;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): one
 * reported value.
 */
public class MetricObject {

    private final String metric;

    private final long timestamp;

    private final Object value;

    private final Map<String, String> tags;

    private final MetricLevel metricLevel;

    public MetricObject(String metric, long timestamp, Object value, Map<String, String> tags, MetricLevel metricLevel) {
        this.metric = metric;
        this.timestamp = timestamp;
        this.value = value;
        this.tags = tags;
        this.metricLevel = metricLevel;
    }

    public String getMetric() {
        return metric;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Object getValue() {
        return value;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public MetricLevel getMetricLevel() {
        return metricLevel;
    }
}
