package com.taobao.eagleeye.epm;

import java.util.Properties;

/**
 * Whether trace events go to the profiling library: on when both the app and the global config
 * say "epm.enable=true".
 */
public final class EpmSwitch {

    public static final String KEY_EPM_ENABLE = "epm.enable";

    private static volatile boolean app = false;

    private static volatile boolean global = false;

    private EpmSwitch() {
    }

    public static boolean isOpen() {
        return app && global;
    }

    public static void updateAppConfig(Properties prop) {
        String value = prop.getProperty(KEY_EPM_ENABLE);
        if (value != null) {
            app = Boolean.parseBoolean(value.trim());
        }
    }

    public static void updateGlobalConfig(Properties prop) {
        String value = prop.getProperty(KEY_EPM_ENABLE);
        if (value != null) {
            global = Boolean.parseBoolean(value.trim());
        }
    }
}
