/*
 * Singleton routing stat calls by handler name: each call looks up the registered StatHandler and
 * passes its arguments on, or does nothing when the name is null or unregistered.
 */
package com.alibaba.apm.common.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stat service of the ARMS environment, apart from EagleEye's; stats under a name nobody
 * registered are dropped.
 */
public class ArmsStatServer implements StatServerInterface {

    private static final ArmsStatServer INSTANCE = new ArmsStatServer();

    /**
     * Keyed by each handler's getName(); registering a second handler with the same name replaces
     * the first.
     */
    private final Map<String, StatHandler> handlers = new ConcurrentHashMap<String, StatHandler>();

    private ArmsStatServer() {
    }

    public static ArmsStatServer getInstance() {
        return INSTANCE;
    }

    @Override
    public void addStatHandler(StatHandler statHandler) {
        // ConcurrentHashMap rejects null keys, so a handler whose name is null throws
        // NullPointerException here.
        handlers.put(statHandler.getName(), statHandler);
    }

    @Override
    public void removeStatHandler(String name) {
        // Also throws NullPointerException on a null name; an unknown name is ignored.
        handlers.remove(name);
    }

    @Override
    public void countAndSum(String name, String[] keys, long count, long sum) {
        StatHandler handler = getStatHandler(name);
        if (handler != null) {
            handler.countAndSum(keys, count, sum);
        }
    }

    @Override
    public void rpcStat(String name, String[] keys, long hit, long rt, long errHit, long errRt, long ext) {
        StatHandler handler = getStatHandler(name);
        if (handler != null) {
            handler.rpcStat(keys, hit, rt, errHit, errRt, ext);
        }
    }

    @Override
    public void batchAdd(String name, String[] keys, long... values) {
        StatHandler handler = getStatHandler(name);
        if (handler != null) {
            handler.batchAdd(keys, values);
        }
    }

    @Override
    public StatHandler getStatHandler(String name) {
        // The null check is needed because ConcurrentHashMap.get(null) throws instead of returning
        // null.
        return name == null ? null : handlers.get(name);
    }
}
