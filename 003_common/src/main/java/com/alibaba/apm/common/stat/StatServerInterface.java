/*
 * Registers StatHandlers by name and forwards count, sum, RPC and batch values to the handler
 * registered under a given name.
 */
package com.alibaba.apm.common.stat;

public interface StatServerInterface {

    void addStatHandler(StatHandler statHandler);

    void removeStatHandler(String name);

    void countAndSum(String name, String[] keys, long count, long sum);

    void rpcStat(String name, String[] keys, long hit, long rt, long errHit, long errRt, long ext);

    void batchAdd(String name, String[] keys, long... values);

    StatHandler getStatHandler(String name);
}
