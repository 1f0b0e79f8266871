/*
 * Registers StoreHandlers by name and routes records and flushes to them.
 */
package com.alibaba.apm.common.store;

public interface StoreServerInterface {

    void addStoreHandler(StoreHandler storeHandler);

    void removeStoreHandler(String name);

    void store(String name, String data);

    void flush(String name);
}
