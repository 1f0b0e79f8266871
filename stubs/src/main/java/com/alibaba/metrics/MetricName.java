/*
 * Holds a metric's key, a sorted read-only copy of its tags and its level, which is NORMAL when
 * null; tagged, level and resolve return new names and leave this one unchanged. Equality and hash
 * use only key and tags, not level.
 */
package com.alibaba.metrics;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): a metric's
 * key and tags, equal by value; the level says how important it is.
 */
public class MetricName {

    private final String key;

    private final Map<String, String> tags;

    private final MetricLevel level;

    public MetricName(String key, MetricLevel level) {
        this(key, null, level);
    }

    public MetricName(String key, Map<String, String> tags, MetricLevel level) {
        this.key = key;
        this.tags = tags == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new TreeMap<String, String>(tags));
        this.level = level == null ? MetricLevel.NORMAL : level;
    }

    /**
     * The non-empty parts joined by '.'.
     */
    public static MetricName build(String... parts) {
        StringBuilder key = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                key.append(key.length() == 0 ? "" : ".").append(part);
            }
        }
        return new MetricName(key.toString(), MetricLevel.NORMAL);
    }

    public MetricName tagged(String tagKey, String tagValue) {
        return tagged(Collections.singletonMap(tagKey, tagValue));
    }

    public MetricName tagged(Map<String, String> add) {
        Map<String, String> merged = new TreeMap<String, String>(tags);
        merged.putAll(add);
        return new MetricName(key, merged, level);
    }

    public MetricName level(MetricLevel newLevel) {
        return new MetricName(key, tags, newLevel);
    }

    /**
     * This name's key followed by child's, with the tags of both.
     */
    public MetricName resolve(MetricName child) {
        return new MetricName(key + "." + child.key, tags, level).tagged(child.tags);
    }

    public String getKey() {
        return key;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public MetricLevel getMetricLevel() {
        return level;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetricName && key.equals(((MetricName) o).key) && tags.equals(((MetricName) o).tags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, tags);
    }

    @Override
    public String toString() {
        return key + tags;
    }
}
