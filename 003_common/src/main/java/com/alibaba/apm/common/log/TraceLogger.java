package com.alibaba.apm.common.log;

/**
 * The log of the shared services, handed on to the SimpleLogger the host sets; lines logged
 * before one is set are dropped.
 */
public final class TraceLogger {

    private static volatile SimpleLogger simpleLogger;

    private TraceLogger() {
    }

    public static void setSimpleLogger(SimpleLogger logger) {
        simpleLogger = logger;
    }

    public static void info(String message) {
        SimpleLogger logger = simpleLogger;
        if (logger != null) {
            logger.info(message, null);
        }
    }

    public static void warn(String message) {
        warn(message, null);
    }

    public static void warn(String message, Throwable throwable) {
        SimpleLogger logger = simpleLogger;
        if (logger != null) {
            logger.warn(message, throwable);
        }
    }
}
