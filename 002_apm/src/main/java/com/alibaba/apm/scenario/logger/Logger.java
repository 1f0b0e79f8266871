package com.alibaba.apm.scenario.logger;

/**
 * Every constructor and method throws a RuntimeException, so a call only succeeds when another
 * class loader supplies a working class with this name.
 */
public class Logger {

    private static final String BOOT_CLASS_LOADER_LOAD_HINT_MSG = "it should be loaded by Pandora Container. Can not load this fake sdk class. please refer to http://git.internal.example/middleware-container/pandora-boot/wikis/faq";

    /**
     * Nothing in this class assigns this field, so it stays null unless set from outside, and the
     * static methods never read it.
     */
    public static LoggerInterface logger;

    public Logger() {
        throw new RuntimeException("com.alibaba.apm.scenario.logger.Logger was loaded by " + Logger.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public static void info(String message) {
        throw new RuntimeException("com.alibaba.apm.scenario.logger.Logger was loaded by " + Logger.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public static void error(String message) {
        throw new RuntimeException("com.alibaba.apm.scenario.logger.Logger was loaded by " + Logger.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public static void error(String message, Throwable throwable) {
        throw new RuntimeException("com.alibaba.apm.scenario.logger.Logger was loaded by " + Logger.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }
}
