/*
 * Process-wide ELog switches, length limits and output keys live here in static volatile fields,
 * so a write by any thread is seen by later reads on other threads without locking. Setters change
 * the state and log each change, and getters read it back. The boolean and length setters write
 * and log only when the value actually differs, and the length setters also drop negative values.
 * The environment and key setters always write and log, even when the value is unchanged.
 * Defaults: logging and details on, stack traces and parameter recording off, both limits 4096,
 * and the EagleEye stat and detail keys.
 */
package com.alibaba.apm.elog.config;

import com.alibaba.apm.common.log.TraceLogger;

public class ELogConfig {
    /**
     * Defaults to true. ELogConfigHandler reads this flag to choose between bare property names
     * and the prefixed property names, so it should be set before config pushes arrive.
     */
    private static volatile boolean underEagleEyeEnvironment = true;
    // 控制ELog是否开关
    private static volatile boolean enableELog = true;
    // 控制ELog details是否开关
    private static volatile boolean enableELogDetail = true;
    // 控制ELog StackTrace是否开关
    private static volatile boolean enableELogStackTrace = false;
    // 控制ELog是否记录调用参数
    private static volatile boolean enableRecordParams = false;
    // 设定ELog数据的最大长度
    private static volatile int eLogContentMaxLen = 4096;
    // 设定ELog追加消息的最大长度
    private static volatile int eLogAppendMsgMaxLen = 4096;

    // key for eagleeye elog statistics
    public static final String EAGLEEYE_ELOG_STAT_KEY = "stat-elog-stat";
    // key for eagleeye elog detail
    public static final String EAGLEEYE_ELOG_DETAIL_KEY = "elog-detail";

    // key for arms elog statistics
    public static final String ARMS_ELOG_STAT_KEY = "4";
    // key for arms elog detail
    public static final String ARMS_ELOG_DETAIL_KEY = "4";

    /**
     * Starts as the EagleEye key. setELogStatKey can replace it, for example with
     * ARMS_ELOG_STAT_KEY.
     */
    private static volatile String eLogStatKey = EAGLEEYE_ELOG_STAT_KEY;
    private static volatile String eLogDetailKey = EAGLEEYE_ELOG_DETAIL_KEY;

    /**
     * Writes and logs on every call, even when the value is unchanged. The log line goes out at
     * warn level although it carries an [INFO] tag.
     */
    public static void setUnderEagleEyeEnvironment(boolean isUnderEagleEyeEnvironment) {
        underEagleEyeEnvironment = isUnderEagleEyeEnvironment;
        TraceLogger.warn("[INFO] ELog underEagleEyeEnvironment is " + isUnderEagleEyeEnvironment);
    }

    public static void setEnableELog(boolean enable) {
        // Writes and logs only on a real change, so repeated identical pushes leave no log line.
        if (enableELog != enable) {
            enableELog = enable;
            TraceLogger.info("ELog enableELog is " + (enable ? "enable" : "disable"));
        }
    }

    public static void setEnableELogDetail(boolean enable) {
        if (enableELogDetail != enable) {
            enableELogDetail = enable;
            TraceLogger.info("ELog enableELogDetail is " + (enable ? "enable" : "disable"));
        }
    }

    public static void setEnableELogStackTrace(boolean enable) {
        if (enableELogStackTrace != enable) {
            enableELogStackTrace = enable;
            TraceLogger.info("ELog enableELogStackTrace is " + (enable ? "enable" : "disable"));
        }
    }

    public static void setEnableRecordParams(boolean enable) {
        if (enableRecordParams != enable) {
            enableRecordParams = enable;
            TraceLogger.info("ELog enableRecordParams is " + (enable ? "enable" : "disable"));
        }
    }

    public static void setELogContentMaxLen(int newMaxLen) {
        // Negative values are ignored without any log line, while 0 is accepted. For example, -1
        // leaves 4096 in place, but 0 replaces it.
        if (newMaxLen >= 0 && newMaxLen != eLogContentMaxLen) {
            eLogContentMaxLen = newMaxLen;
            TraceLogger.info("ELog eLogContentMaxLen threshold is set to " + newMaxLen);
        }
    }

    public static void setELogAppendMsgMaxLen(int newMaxLen) {
        if (newMaxLen >= 0 && newMaxLen != eLogAppendMsgMaxLen) {
            eLogAppendMsgMaxLen = newMaxLen;
            TraceLogger.info("ELog eLogAppendMsgMaxLen threshold is set to " + newMaxLen);
        }
    }

    /**
     * There is no null check, so a null key is stored as-is and logged as "null" by string
     * concatenation.
     */
    public static void setELogStatKey(String key) {
        eLogStatKey = key;
        TraceLogger.info("ELog eLogStatKey is set to " + key);
    }

    public static void setELogDetailKey(String key) {
        eLogDetailKey = key;
        TraceLogger.info("ELog eLogDetailKey is set to " + key);
    }

    public static boolean isUnderEagleEyeEnvironment() {
        return underEagleEyeEnvironment;
    }

    public static boolean isEnableELogDetail() {
        return enableELogDetail;
    }

    public static boolean isEnableELog() {
        return enableELog;
    }

    public static boolean isEnableELogStackTrace() {
        return enableELogStackTrace;
    }

    public static boolean isEnableRecordParams() {
        return enableRecordParams;
    }

    public static int getELogContentMaxLen() {
        return eLogContentMaxLen;
    }

    public static int getELogAppendMsgMaxLen() {
        return eLogAppendMsgMaxLen;
    }

    public static String getELogStatKey() {
        return eLogStatKey;
    }

    public static String getELogDetailKey() {
        return eLogDetailKey;
    }
}
