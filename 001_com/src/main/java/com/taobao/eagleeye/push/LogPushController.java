package com.taobao.eagleeye.push;

import java.util.Collections;
import java.util.Map;

/**
 * The files this app pushes, by file path, as the last log-push config gave them.
 */
public final class LogPushController {

    static volatile Map<String, PushPathConfig> logPushSource = Collections.emptyMap();

    private static volatile boolean updated;

    private LogPushController() {
    }

    public static void updateLogPushSource(Map<String, PushPathConfig> source) {
        logPushSource = Collections.unmodifiableMap(source);
    }

    /**
     * Marks the source as changed since it was last read.
     */
    public static void setUpdated() {
        updated = true;
    }
}
