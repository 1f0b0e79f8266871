package com.alibaba.metrics;

import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): the
 * registry of metrics, by group and name.
 */
public interface IMetricManager {

    FastCompass getFastCompass(String group, MetricName name);

    Compass getCompass(String group, MetricName name, ReservoirType type);

    ClusterHistogram getClusterHistogram(String group, MetricName name, long[] buckets);

    void register(String group, MetricName name, Metric metric);

    List<String> listMetricGroups();

    Map<MetricName, Metric> getMetrics(String group);
}
