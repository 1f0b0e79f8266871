/*
 * Keeps one trace logger per name, made on the first request for that name; getAllTraceLoggers
 * returns an unmodifiable view that still shows loggers added later.
 */
package com.taobao.eagleeye;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The trace loggers by name, one per name.
 */
public final class TraceLogController {

    private static final Map<String, TraceLogger> LOGGERS = new ConcurrentHashMap<String, TraceLogger>();

    private TraceLogController() {
    }

    public static Map<String, TraceLogger> getAllTraceLoggers() {
        return Collections.unmodifiableMap(LOGGERS);
    }

    static TraceLogger createLoggerIfNotExists(String name, long maxFileSizeMB) {
        TraceLogger logger = LOGGERS.get(name);
        // Known names are served without locking; the second lookup under the lock keeps two
        // threads from each building a logger, and so a second appender, for the same file.
        if (logger == null) {
            synchronized (LOGGERS) {
                logger = LOGGERS.get(name);
                if (logger == null) {
                    // Only the first caller's maxFileSizeMB takes effect for a name.
                    logger = new TraceLogger(name, maxFileSizeMB);
                    LOGGERS.put(name, logger);
                }
            }
        }
        return logger;
    }
}
