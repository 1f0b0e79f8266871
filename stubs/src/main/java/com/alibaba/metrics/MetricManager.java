package com.alibaba.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): the
 * process-wide registry; a metric asked for by group and name is made on first use.
 */
public final class MetricManager {

    private static final Registry REGISTRY = new Registry();

    private MetricManager() {
    }

    /**
     * This stub always returns its single in-memory registry, whereas the library's manager can
     * hand back a no-op manager that records nothing.
     */
    public static IMetricManager getIMetricManager() {
        return REGISTRY;
    }

    public static FastCompass getFastCompass(String group, MetricName name) {
        return REGISTRY.getFastCompass(group, name);
    }

    public static Compass getCompass(String group, MetricName name, ReservoirType type) {
        return REGISTRY.getCompass(group, name, type);
    }

    public static ClusterHistogram getClusterHistogram(String group, MetricName name, long[] buckets) {
        return REGISTRY.getClusterHistogram(group, name, buckets);
    }

    public static void register(String group, MetricName name, Metric metric) {
        REGISTRY.register(group, name, metric);
    }

    private static final class Registry implements IMetricManager {

        private final Map<String, Map<MetricName, Metric>> groups = new ConcurrentHashMap<String, Map<MetricName, Metric>>();

        private <T extends Metric> T getOrAdd(String group, MetricName name, Class<T> type, Supplier<T> factory) {
            Metric metric = getMetrics(group).computeIfAbsent(name, k -> factory.get());
            if (!type.isInstance(metric)) {
                throw new IllegalArgumentException(name + " is already a " + metric.getClass().getSimpleName());
            }
            return type.cast(metric);
        }

        @Override
        public FastCompass getFastCompass(String group, MetricName name) {
            return getOrAdd(group, name, FastCompass.class, FastCompass::new);
        }

        @Override
        public Compass getCompass(String group, MetricName name, ReservoirType type) {
            return getOrAdd(group, name, Compass.class, Compass::new);
        }

        @Override
        public ClusterHistogram getClusterHistogram(String group, MetricName name, long[] buckets) {
            return getOrAdd(group, name, ClusterHistogram.class, () -> new ClusterHistogram(buckets));
        }

        @Override
        public void register(String group, MetricName name, Metric metric) {
            getMetrics(group).put(name, metric);
        }

        @Override
        public List<String> listMetricGroups() {
            return new ArrayList<String>(groups.keySet());
        }

        @Override
        public Map<MetricName, Metric> getMetrics(String group) {
            return groups.computeIfAbsent(group, k -> new ConcurrentHashMap<MetricName, Metric>());
        }
    }
}
