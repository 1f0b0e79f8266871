package com.alibaba.metrics;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): the time
 * source of metrics.
 */
public abstract class Clock {

    private static final Clock DEFAULT = new Clock() {
        @Override
        public long getTime() {
            return System.currentTimeMillis();
        }
    };

    public abstract long getTime();

    public static Clock defaultClock() {
        return DEFAULT;
    }
}
