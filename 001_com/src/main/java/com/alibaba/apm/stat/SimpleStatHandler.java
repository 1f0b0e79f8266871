/*
 * Adapts the StatHandler interface onto a single StatLogger. Each constructor configures a
 * StatLoggerBuilder and gets its logger from buildSingleton. Every stat call looks up the entry
 * for its key dimensions with stat(keys) and adds its values there. Options a constructor does not
 * take keep the builder defaults: a 60-second interval, 40000 entries, the EagleEye formatter and
 * the '|', ',' and ',' delimiters.
 */
package com.alibaba.apm.stat;

import com.alibaba.apm.common.stat.StatHandler;
import com.alibaba.apm.common.store.StoreHandler;

/**
 * 一行搞定统计（存储），有很多不灵活的地方
 */
public class SimpleStatHandler implements StatHandler {
    /**
     * Assigned once in the constructor; every stat method dereferences it directly.
     */
    private StatLogger statLogger;

    public SimpleStatHandler(String loggerName, StoreHandler storeHandler) {
        this.statLogger = new StatLoggerBuilder(loggerName, storeHandler).buildSingleton();
    }

    /**
     * The interval is checked by StatLoggerBuilder.validateInterval, so values such as 7 or 90
     * make this constructor throw IllegalArgumentException.
     */
    public SimpleStatHandler(String loggerName, StoreHandler storeHandler, int intervalSeconds) {
        this.statLogger = new StatLoggerBuilder(loggerName, storeHandler)
                .intervalSeconds(intervalSeconds)
                .buildSingleton();
    }

    /**
     * A null formatter leaves the default EagleEye formatter in place, because the builder ignores
     * null.
     */
    public SimpleStatHandler(String loggerName, StoreHandler storeHandler,
                             StatLogFormatter statLogFormatter, int intervalSeconds) {
        this.statLogger = new StatLoggerBuilder(loggerName, storeHandler)
                .statLogFormatter(statLogFormatter)
                .intervalSeconds(intervalSeconds)
                .buildSingleton();
    }

    public SimpleStatHandler(String loggerName, StoreHandler storeHandler, char keyDelimiter) {
        this.statLogger = new StatLoggerBuilder(loggerName, storeHandler)
                .keyDelimiter(keyDelimiter)
                .buildSingleton();
    }

    public SimpleStatHandler(String loggerName, StoreHandler storeHandler,
                             StatLogFormatter statLogFormatter, int intervalSeconds,
                             char entryDelimiter, char keyDelimiter, char valueDelimiter) {
        this.statLogger = new StatLoggerBuilder(loggerName, storeHandler)
                .statLogFormatter(statLogFormatter)
                .intervalSeconds(intervalSeconds)

                .entryDelimiter(entryDelimiter)
                .keyDelimiter(keyDelimiter)
                .valueDelimiter(valueDelimiter)

                .buildSingleton();
    }


    /**
     * A maxEntryCount below 1 throws IllegalArgumentException; this form takes no formatter, so
     * the default one is used.
     */
    public SimpleStatHandler(String loggerName, StoreHandler storeHandler,
                             int intervalSeconds, int maxEntryCount,
                             char entryDelimiter, char keyDelimiter, char valueDelimiter, boolean isSkipWhenFull) {
        this.statLogger = new StatLoggerBuilder(loggerName, storeHandler)
                .intervalSeconds(intervalSeconds)
                .maxEntryCount(maxEntryCount)

                .entryDelimiter(entryDelimiter)
                .keyDelimiter(keyDelimiter)
                .valueDelimiter(valueDelimiter)
                .skipWhenFull(isSkipWhenFull)

                .buildSingleton();
    }



    /**
     * Returns null only when no logger is held.
     */
    @Override
    public String getName() {
        return statLogger != null ? statLogger.getLoggerName() : null;
    }



    /**
     * 计数统计
     * @param keys 纬度
     * @param count 计数
     */
    @Override
    public void count(String[] keys, long count) {
        statLogger.stat(keys).count(count);
    }


    /**
     * 计数和计算求和统计
     * @param keys 纬度
     * @param count 计数
     * @param sum 求和
     */
    @Override
    public void countAndSum(String[] keys, long count, long sum) {
        // Both values go to the same entry as one update, keyed by the whole keys array.
        statLogger.stat(keys).countAndSum(count, sum);
    }


    /**
     * 指标 排序方式（均是 long 类型）：hit, rt, errHit, errRt, ext
     * @param keys 纬度
     * @param hit 命中
     * @param rt 响应时间（rt/hit=平均响应时间）
     * @param errHit 错误次数
     * @param errRt 错误响应时间 （errRt/errHit=平均错误响应时间）
     * @param ext 扩展参数
     */
    @Override
    public void rpcStat(String[] keys, long hit, long rt, long errHit, long errRt, long ext) {
        // The values are passed by position to batchAdd, so swapping two arguments silently swaps
        // those metrics.
        statLogger.stat(keys).batchAdd(hit, rt, errHit, errRt, ext);
    }

    /**
     * Ex: rpcStat(keys, hit, rt, errHit, errRt)
     * @param keys 纬度
     * @param values vararg
     */
    @Override
    public void batchAdd(String[] keys, long... values) {
        // General form of rpcStat: the caller chooses how many values to pass and in what order.
        statLogger.stat(keys).batchAdd(values);
    }
}
