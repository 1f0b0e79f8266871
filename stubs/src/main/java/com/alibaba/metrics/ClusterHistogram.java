package com.alibaba.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): how many
 * values fell at or below each bucket bound (Long.MAX_VALUE for the rest).
 */
public class ClusterHistogram implements Metric {

    private final long[] buckets;

    private final AtomicLongArray counts;

    public ClusterHistogram(long[] buckets) {
        this.buckets = buckets.clone();
        this.counts = new AtomicLongArray(buckets.length + 1);
    }

    public void update(long value) {
        int i = 0;
        while (i < buckets.length && value > buckets[i]) {
            i++;
        }
        counts.incrementAndGet(i);
    }

    public Map<Long, Long> getBucketValues() {
        Map<Long, Long> values = new LinkedHashMap<Long, Long>();
        for (int i = 0; i <= buckets.length; i++) {
            values.put(i < buckets.length ? buckets[i] : Long.MAX_VALUE, counts.get(i));
        }
        return values;
    }
}
