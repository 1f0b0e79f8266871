package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.common.factory.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A watcher with resourceSize daemon threads, named by prefix, that its workers run on.
 */
public abstract class AbstractJStackPlusWatcher extends AbstractResourceManager {

    protected final ExecutorService executor;

    public AbstractJStackPlusWatcher(int resourceSize, String prefix) {
        super(resourceSize);
        this.executor = Executors.newFixedThreadPool(resourceSize, new NamedThreadFactory(prefix, true));
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
