package com.taobao.eagleeye;

/**
 * @see StatLogger
 * @see StatEntry
 */
public class BizMonitor {
    /**
     * BIZ_MONITOR_LOGGER_NAME is a compile-time constant, so it already has its value when this
     * initializer runs before it.
     */
    private static       StatLogger bizMonitorLogger     = createBizMonitorLogger();
    private static final String     BIZ_MONITOR_LOGGER_NAME = "biz-monitor";
    private static final int        BACKUP_INDEX            = 2;
    private static final int        PARAM_MAX_LENGTH        = 1024;
    private static final char       KV_DELIMITER            = ',';
    private static final char       ENTRY_DELIMITER         = '|';
    private static final char       ESCAPE_KV_DELIMITER     = ' ';
    private static final char       ESCAPE_ENTRY_DELIMITER  = '@';

    private static StatLogger createBizMonitorLogger() {
        return EagleEye.statLoggerBuilder(BIZ_MONITOR_LOGGER_NAME).maxBackupIndex(BACKUP_INDEX).buildSingleton();
    }

    /**
     * increment by 1.
     *
     * @param appName the app name.
     * @param key1    the key1.
     *
     * @return the corresponding {@link StatEntry} instance.
     *
     * @see #stat(String, String, String, String)
     */
    public static StatEntry stat(final String appName, final String key1) {
        return stat(appName, key1, "", "");
    }

    /**
     * increment by 1.
     *
     * @param appName the app name.
     * @param key1    the key1.
     * @param key2    the key2.
     *
     * @return the corresponding {@link StatEntry} instance.
     *
     * @see #stat(String, String, String, String)
     */
    public static StatEntry stat(final String appName, final String key1, final String key2) {
        return stat(appName, key1, key2, "");
    }

    /**
     * increment by 1.
     * <p/>
     * <p>parameter must has max length 1024 and use escape by such method:</p>
     * <pre>
     * <code>main.replace(&#39;,&#39;, &#39; &#39;).replace(&#39;|&#39;, &#39;@&#39;)</code>.
     * </pre>
     *
     * @param appName the app name
     * @param key1    the key1.
     * @param key2    the key2.
     * @param key3    the key3.
     *
     * @return the corresponding {@link StatEntry} instance.
     */
    public static StatEntry stat(final String appName, final String key1, final String key2, final String key3) {
        // Every key is truncated and escaped before it reaches the stat logger, so callers need
        // not escape.
        return bizMonitorLogger.stat(appName, format(key1), format(key2), format(key3));
    }

    private static String format(final String param) {
        // Blank values skip truncation and escaping and pass through unchanged.
        return EagleEyeCoreUtils.isBlank(param) ? param : escape(truncate(param));
    }

    private static String truncate(final String param) {
        // Keeps at most 1024 chars: a 1500-char key keeps its first 1024, and a 1023-char key is
        // unchanged.
        return param.length() < PARAM_MAX_LENGTH ? param : param.substring(0, PARAM_MAX_LENGTH);
    }

    /**
     * Each char is swapped one for one, so escaping after truncation never changes the length.
     * "a,b|c" becomes "a b@c".
     */
    private static String escape(final String param) {
        return param.replace(KV_DELIMITER, ESCAPE_KV_DELIMITER).replace(ENTRY_DELIMITER,
                                                                        ESCAPE_ENTRY_DELIMITER);
    }
}
