/*
 * Singleton routing stored records and flushes to the StoreHandler registered under a name; a null
 * or unregistered name makes store and flush do nothing.
 */
package com.alibaba.apm.common.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store service of the ARMS environment, apart from EagleEye's; records under a name nobody
 * registered are dropped.
 */
public class ArmsStoreServer implements StoreServerInterface {

    private static final ArmsStoreServer INSTANCE = new ArmsStoreServer();

    private final Map<String, StoreHandler> handlers = new ConcurrentHashMap<String, StoreHandler>();

    private ArmsStoreServer() {
    }

    public static ArmsStoreServer getInstance() {
        return INSTANCE;
    }

    @Override
    public void addStoreHandler(StoreHandler storeHandler) {
        // Keyed by getName(): a same-named handler replaces the earlier one, and a null name
        // throws, as ConcurrentHashMap refuses null keys.
        handlers.put(storeHandler.getName(), storeHandler);
    }

    @Override
    public void removeStoreHandler(String name) {
        handlers.remove(name);
    }

    @Override
    public void store(String name, String data) {
        // The null check avoids ConcurrentHashMap.get(null), which throws.
        StoreHandler handler = name == null ? null : handlers.get(name);
        if (handler != null) {
            handler.store(data);
        }
    }

    @Override
    public void flush(String name) {
        StoreHandler handler = name == null ? null : handlers.get(name);
        if (handler != null) {
            handler.flush();
        }
    }
}
