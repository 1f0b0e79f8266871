/*
 * Collects StatLogger settings through chained calls, then either builds a new logger with create
 * or asks StatLogController for one with buildSingleton. Setters check their input as they are
 * called, so a bad interval or entry count throws at the call that sets it rather than at build
 * time. Options that are never set keep the field defaults.
 */
package com.alibaba.apm.stat;

import com.alibaba.apm.common.store.StoreHandler;

import java.util.concurrent.TimeUnit;

/**
 * 统计 builder
 *
 */
public final class StatLoggerBuilder {
    private String loggerName;     // 统计名称
    private StoreHandler storeHandler;    // 存储 handler

    private StatLogFormatter statLogFormatter = new EagleEyeStatLoggerFormatterImpl();     // 默认走 EagleEye 格式
    private int intervalSeconds = 60;           // 统计间隔 # 间隔规则可参见 validateInterval
    private int maxEntryCount = 40000;          // 最大统计项的数量

    private char entryDelimiter = '|';    // 同一个统计项目之间的分隔符
    private char keyDelimiter = ',';      // 多个纬度分隔符
    private char valueDelimiter = ',';    // 多个值    分隔符

    /**
     * Passed to the logger unchanged; it defaults to false.
     */
    private boolean skipWhenFull = false;

    public StatLoggerBuilder(String loggerName, StoreHandler storeHandler) {
        this.loggerName = loggerName;
        this.storeHandler = storeHandler;
    }

    public String getLoggerName() {
        return loggerName;
    }

    /**
     * A null argument is ignored, so the current formatter is kept.
     */
    public StatLoggerBuilder statLogFormatter(StatLogFormatter statLogFormatter) {
        if (statLogFormatter != null) {
            this.statLogFormatter = statLogFormatter;
        }
        return this;
    }

    public StatLoggerBuilder intervalSeconds(int intervalSeconds) {
        validateInterval(intervalSeconds);

        this.intervalSeconds = intervalSeconds;
        return this;
    }

    public StatLoggerBuilder maxEntryCount(int maxEntryCount) {
        if (maxEntryCount < 1)
            throw new IllegalArgumentException("最大统计项的数量不能小于 1: " + maxEntryCount);
        this.maxEntryCount = maxEntryCount;
        return this;
    }


    public StatLoggerBuilder entryDelimiter(char entryDelimiter) {
        this.entryDelimiter = entryDelimiter;
        return this;
    }

    public StatLoggerBuilder keyDelimiter(char keyDelimiter) {
        this.keyDelimiter = keyDelimiter;
        return this;
    }

    public StatLoggerBuilder valueDelimiter(char valueDelimiter) {
        this.valueDelimiter = valueDelimiter;
        return this;
    }

    public StatLoggerBuilder skipWhenFull(boolean enable) {
        this.skipWhenFull = enable;
        return this;
    }


    public StatLogger create() {
        // The logger takes milliseconds, so the default 60 seconds becomes 60000.
        long intervalMillis = TimeUnit.SECONDS.toMillis(this.intervalSeconds);
        return new StatLogger(loggerName, storeHandler, statLogFormatter, intervalMillis,
                maxEntryCount, skipWhenFull,
                entryDelimiter, keyDelimiter, valueDelimiter);
    }


    /**
     * Hands the whole builder to StatLogController.createLoggerIfNotExists instead of calling
     * create directly.
     */
    public StatLogger buildSingleton() {
        return StatLogController.createLoggerIfNotExists(this);
    }




    // 单位秒 1.最小统计间隔是 1s 2. 一分钟内被 60 整除 3. 一小时内(超过一分钟)(被 3600 整除) 4. 最多只能到 15分钟
    public static void validateInterval(long interval) throws IllegalArgumentException {
        // The accepted values are 1, 2, 3, 4, 5, 6, 10, 12, 15, 20 and 30 below a minute, and 60,
        // 120, 180, 240, 300, 360, 600, 720 and 900 from a minute up; 420 is a whole number of
        // minutes but 3600 % 420 = 240, so it is rejected.
        if (interval < 1) {
            throw new IllegalArgumentException("统计间隔不能小于 1: " + interval);
        }
        if (interval < 60) {
            if (60 % interval != 0) {
                throw new IllegalArgumentException("一分钟以内的统计间隔需要被 60 整除: " + interval);
            }
        } else {
            // Values above 900 are rejected before either divisibility check runs.
            if (interval > 60 * 15) {
                throw new IllegalArgumentException("统计间隔不能超过15分钟: " + interval);
            } else {
                if (interval % 60 != 0) {
                    throw new IllegalArgumentException("超过一分钟的统计间隔需要能整除 60: " + interval);
                } else if (3600 % interval != 0) {
                    throw new IllegalArgumentException("一小时以内的统计间隔需要被 3600 整除: " + interval);
                }

            }
        }
    }
}
