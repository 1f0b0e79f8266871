/*
 * Routes statistics calls to handlers looked up by name in a map on the sole instance, which the
 * private constructor makes the only one. A call whose name has no handler is silently dropped.
 */
package com.alibaba.apm.common.stat;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计服务
 *
 */
public class EagleEyeStatServer implements StatServerInterface {
    private static final EagleEyeStatServer SINGLETON = new EagleEyeStatServer();

    public static EagleEyeStatServer getInstance() {
        return SINGLETON;
    }

    private EagleEyeStatServer() {
    }

    private Map<String, StatHandler> statHandlerMap = new HashMap<String, StatHandler>();

    @Override
    public void addStatHandler(StatHandler statHandler) {
        if (statHandler != null) {
            // Handlers are keyed by their own name, so adding a second handler with the same name
            // replaces the first; a null handler is ignored.
            SINGLETON.statHandlerMap.put(statHandler.getName(), statHandler);
        }
    }

    @Override
    public void removeStatHandler(String name) {
        SINGLETON.statHandlerMap.remove(name);
    }

    @Override
    public void countAndSum(String name, String[] keys, long count, long sum) {
        StatHandler statHandler = SINGLETON.statHandlerMap.get(name);
        if (statHandler != null) {
            statHandler.countAndSum(keys, count, sum);
        }
    }

    @Override
    public void rpcStat(String name, String[] keys, long hit, long rt, long errHit, long errRt, long ext) {
        StatHandler statHandler = SINGLETON.statHandlerMap.get(name);
        if (statHandler != null) {
            statHandler.rpcStat(keys, hit, rt, errHit, errRt, ext);
        }
    }

    @Override
    public void batchAdd(String name, String[] keys, long... values) {
        StatHandler statHandler = SINGLETON.statHandlerMap.get(name);
        if (statHandler != null) {
            // The varargs values reach the handler as one array, in the order given.
            statHandler.batchAdd(keys, values);
        }
    }

    @Override
    public StatHandler getStatHandler(String name) {
        return SINGLETON.statHandlerMap.get(name);
    }
}
