package com.alibaba.apm.common.store;

/**
 * Keeps the records stored under its name.
 */
public interface StoreHandler {

    String getName();

    void store(String message);

    void flush();
}
