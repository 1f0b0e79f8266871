/*
 * Tracks free watch slots in one atomic counter: requestResource takes a slot and releaseResource
 * gives one back, never raising the count above the size given to the constructor.
 */
package com.alibaba.apm.jstackplus.watcher;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractResourceManager {
    private final int maxResourceCount;

    private AtomicInteger availResourceCount;

    public AbstractResourceManager(int resourceSize) {
        this.maxResourceCount = resourceSize;
        availResourceCount = new AtomicInteger(resourceSize);
    }

    boolean requestResource() {
        // Decrements first, so with no slots left the count reaches -1, and the release below
        // brings it back to 0 before returning false.
        if (availResourceCount.decrementAndGet() >= 0) {
            return true;
        }
        releaseResource();
        return false;
    }

    void releaseResource() {
        availResourceCount.updateAndGet(count -> count < maxResourceCount ? count + 1 : count);
    }

    /**
     * 重置可用资源
     */
    public void resetAvailResource() {
        availResourceCount.set(maxResourceCount);
    }

    public int getMaxResourceCount() {
        return maxResourceCount;
    }

    public int getAvailResourceCount() {
        return availResourceCount.get();
    }
}
