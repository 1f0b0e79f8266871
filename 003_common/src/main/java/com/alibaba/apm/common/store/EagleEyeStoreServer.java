/*
 * Routes store and flush calls to handlers looked up by name in a map on the sole instance; a name
 * with no handler makes the call a no-op.
 */
package com.alibaba.apm.common.store;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据存储服务
 *
 */
public class EagleEyeStoreServer implements StoreServerInterface {
    private static final EagleEyeStoreServer SINGLETON = new EagleEyeStoreServer();

    public static EagleEyeStoreServer getInstance() {
        return SINGLETON;
    }

    private EagleEyeStoreServer() {
    }

    private Map<String, StoreHandler> storeHandlerMap = new HashMap<String, StoreHandler>();

    @Override
    public void addStoreHandler(StoreHandler storeHandler) {
        if (storeHandler != null) {
            // A handler with the same name as an existing one replaces it; null is ignored.
            SINGLETON.storeHandlerMap.put(storeHandler.getName(), storeHandler);
        }
    }

    @Override
    public void removeStoreHandler(String name) {
        SINGLETON.storeHandlerMap.remove(name);
    }

    @Override
    public void store(String name, String data) {
        StoreHandler storeHandler = SINGLETON.storeHandlerMap.get(name);
        if (storeHandler != null) {
            storeHandler.store(data);
        }
    }

    @Override
    public void flush(String name) {
        StoreHandler storeHandler = SINGLETON.storeHandlerMap.get(name);
        if (storeHandler != null) {
            // Only the one named handler is flushed, not every registered handler.
            storeHandler.flush();
        }
    }
}
