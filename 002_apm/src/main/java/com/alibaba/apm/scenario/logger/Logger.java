package com.alibaba.apm.scenario.logger;

/**
 * The scenario module's log. Lines go to the LoggerInterface the host sets in logger; before one
 * is set they are dropped.
 */
public class Logger {

    /**
     * Set by the host at start-up.
     */
    public static LoggerInterface logger;

    public static void info(String message) {
        LoggerInterface target = logger;
        if (target != null) {
            target.info(message);
        }
    }

    public static void error(String message) {
        LoggerInterface target = logger;
        if (target != null) {
            target.error(message);
        }
    }

    public static void error(String message, Throwable throwable) {
        LoggerInterface target = logger;
        if (target != null) {
            target.error(message, throwable);
        }
    }
}
