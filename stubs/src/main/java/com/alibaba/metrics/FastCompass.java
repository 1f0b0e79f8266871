package com.alibaba.metrics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): counts and
 * total durations of calls, per sub-category ("success", "error", ...).
 */
public class FastCompass implements Metric {

    private final Map<String, LongAdder[]> categories = new ConcurrentHashMap<String, LongAdder[]>();

    public void record(long duration, String subCategory) {
        LongAdder[] totals = categories.computeIfAbsent(subCategory, k -> new LongAdder[] {new LongAdder(), new LongAdder()});
        totals[0].increment();
        totals[1].add(duration);
    }

    /**
     * Sub-category -> {count, total duration}.
     */
    public Map<String, long[]> snapshot() {
        Map<String, long[]> snapshot = new TreeMap<String, long[]>();
        categories.forEach((k, v) -> snapshot.put(k, new long[] {v[0].sum(), v[1].sum()}));
        return snapshot;
    }
}
