/*
 * A service-watch tree node built on StackNode. Children are found or created through child(), and
 * each sample passing through a node adds that node's intervalMillis to its totalTime.
 */
package com.alibaba.apm.jstackplus.model;

import java.util.Map;

/**
 * A frame of a service-watch call tree with its total sampled time.
 */
public class JStackPlusStack extends StackNode<JStackPlusStack> {

    private final int intervalMillis;

    private final int snapshotCount;

    private long totalTime;

    /**
     * Root constructor. The name is stored as the class name and snapshotCount is taken from the
     * caller; nodes made through newChild always get snapshotCount 1.
     */
    public JStackPlusStack(String name, int intervalMillis, int snapshotCount) {
        super(name);
        this.intervalMillis = intervalMillis;
        this.snapshotCount = snapshotCount;
    }

    private JStackPlusStack(StackTraceElement element, long createTime, int intervalMillis) {
        super(element, createTime);
        this.intervalMillis = intervalMillis;
        this.snapshotCount = 1;
    }

    /**
     * The interval passed in is used only when the child is new. An existing child keeps the
     * interval it was created with.
     */
    @Override
    JStackPlusStack newChild(StackTraceElement element, long createTime, int intervalMillis) {
        return new JStackPlusStack(element, createTime, intervalMillis);
    }

    public JStackPlusStack addOrCreateChild(StackTraceElement element, long createTime, int intervalMillis) {
        return child(element, createTime, intervalMillis);
    }

    public Map<String, JStackPlusStack> getChildren() {
        return childMap();
    }

    /**
     * Example: with intervalMillis 50, three samples through this node give a totalTime of 150.
     */
    public void increaseTime() {
        totalTime += intervalMillis;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public int getSnapshotCount() {
        return snapshotCount;
    }
}
