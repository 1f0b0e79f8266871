package com.alibaba.metrics.integrate;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): sets up the
 * library's own logging; this stand-in logs nothing of its own, so there is nothing to set up.
 */
public final class LoggerProvider {

    private LoggerProvider() {
    }

    public static void initLogger() {
    }
}
