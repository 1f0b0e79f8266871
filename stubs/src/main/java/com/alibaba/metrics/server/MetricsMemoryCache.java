package com.alibaba.metrics.server;

import com.alibaba.metrics.common.MetricObject;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): the
 * latest reported values, at most maxSize of them.
 */
public class MetricsMemoryCache {

    private final int maxSize;

    private final Deque<MetricObject> latest = new ArrayDeque<MetricObject>();

    public MetricsMemoryCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized void add(MetricObject metric) {
        if (latest.size() >= maxSize) {
            latest.removeFirst();
        }
        latest.addLast(metric);
    }
}
