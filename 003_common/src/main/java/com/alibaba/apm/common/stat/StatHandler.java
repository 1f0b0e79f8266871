package com.alibaba.apm.common.stat;

/**
 * Adds up stat values under its name.
 */
public interface StatHandler {

    String getName();

    void count(String[] keys, long count);

    void countAndSum(String[] keys, long count, long sum);

    void rpcStat(String[] keys, long hit, long rt, long errHit, long errRt, long ext);

    void batchAdd(String[] keys, long... values);
}
