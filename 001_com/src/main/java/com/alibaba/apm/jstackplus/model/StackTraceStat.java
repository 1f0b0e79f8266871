/*
 * A hot-method tree node. Like JStackPlusStack it is built through child(), but each sample adds
 * intervalMillis to one of three buckets chosen by the caller, and getAllTime sums the buckets.
 */
package com.alibaba.apm.jstackplus.model;

import java.util.Map;

/**
 * A frame of a sampled call tree with the time spent in it, split into runnable, blocked and
 * other; each sample adds intervalMillis.
 */
public class StackTraceStat extends StackNode<StackTraceStat> {

    private final int intervalMillis;

    private long runnableTime;

    private long blockedTime;

    private long otherTime;

    /**
     * Unlike JStackPlusStack, this constructor takes the interval first and the name second.
     */
    public StackTraceStat(int intervalMillis, String name) {
        super(name);
        this.intervalMillis = intervalMillis;
    }

    /**
     * Private, so the only way to create non-root nodes is through newChild and addOrCreateChild.
     */
    private StackTraceStat(int intervalMillis, long createTime, StackTraceElement element) {
        super(element, createTime);
        this.intervalMillis = intervalMillis;
    }

    @Override
    StackTraceStat newChild(StackTraceElement element, long createTime, int intervalMillis) {
        return new StackTraceStat(intervalMillis, createTime, element);
    }

    public StackTraceStat addOrCreateChild(int intervalMillis, long createTime, StackTraceElement element) {
        return child(element, createTime, intervalMillis);
    }

    public Map<String, StackTraceStat> children() {
        return childMap();
    }

    /**
     * Example: with interval 20, three runnable samples and one blocked sample give 60 + 20 = 80.
     */
    public long getAllTime() {
        return runnableTime + blockedTime + otherTime;
    }

    public void increaseRunnableTime() {
        runnableTime += intervalMillis;
    }

    public void increaseBlockedTime() {
        blockedTime += intervalMillis;
    }

    public void increaseOtherTime() {
        otherTime += intervalMillis;
    }
}
