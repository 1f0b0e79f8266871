/*
 * Generic base for the sampled call trees. T is the concrete subclass, so child() returns that
 * subclass, and newChild is how each subclass builds its own nodes. Children are keyed by
 * "class.method:line", so one method sampled at two lines gives two separate children. currentId
 * and parentId are only stored here; whoever flattens the tree sets them.
 */
package com.alibaba.apm.jstackplus.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A frame of a sampled call tree, with its children by frame; the ids number the nodes of a
 * flattened tree.
 */
abstract class StackNode<T extends StackNode<T>> {

    private final String className;

    private final String methodName;

    private final int lineNumber;

    private final long createTime;

    /**
     * A plain LinkedHashMap that keeps children in first-sampled order. Building the tree from
     * several threads at once would need outside locking.
     */
    private Map<String, T> children = new LinkedHashMap<String, T>();

    private int currentId;

    private int parentId;

    StackNode(String name) {
        this(name, "", 0, 0);
    }

    StackNode(StackTraceElement element, long createTime) {
        this(element.getClassName(), element.getMethodName(), element.getLineNumber(), createTime);
    }

    private StackNode(String className, String methodName, int lineNumber, long createTime) {
        this.className = className;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
        this.createTime = createTime;
    }

    abstract T newChild(StackTraceElement element, long createTime, int intervalMillis);

    /**
     * createTime and intervalMillis matter only when the child is new; an existing child is
     * returned unchanged. Example: sampling Foo.bar:10 twice yields one child, and Foo.bar:12 then
     * adds a second child.
     */
    T child(StackTraceElement element, long createTime, int intervalMillis) {
        String key = element.getClassName() + '.' + element.getMethodName() + ':' + element.getLineNumber();
        T child = children.get(key);
        if (child == null) {
            child = newChild(element, createTime, intervalMillis);
            children.put(key, child);
        }
        return child;
    }

    Map<String, T> childMap() {
        return children;
    }

    /**
     * Swaps in a new map instead of clearing the old one, so a map obtained earlier from
     * childMap() still holds the old children.
     */
    public void resetChildren() {
        children = new LinkedHashMap<String, T>();
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getCurrentId() {
        return currentId;
    }

    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
}
