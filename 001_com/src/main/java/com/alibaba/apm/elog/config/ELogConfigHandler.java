/*
 * A single shared handler that applies a pushed Properties object to ELogConfig. processConfig
 * runs six per-setting steps in a fixed order. Each step picks its property name from
 * ELogConfig.isUnderEagleEyeEnvironment(): the bare name under EagleEye, otherwise a prefixed
 * name. Each step acts only on non-global pushes that actually contain its key. An absent key, or
 * any global push, leaves the current setting untouched.
 */
package com.alibaba.apm.elog.config;

import com.alibaba.apm.common.config.ConfigHandler;
import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.utils.CommonUtil;

import java.util.Properties;

public class ELogConfigHandler implements ConfigHandler {
    private static final ELogConfigHandler INSTANCE = new ELogConfigHandler();

    private ELogConfigHandler() {}

    public static ELogConfigHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The method is synchronized, so two concurrent pushes cannot interleave their six steps on
     * this shared instance.
     */
    @Override
    public synchronized void processConfig(Properties prop, boolean isGlobal) {
        processELogSwitcher(prop, isGlobal);
        processELogDetailSwitcher(prop, isGlobal);
        processELogStackTraceSwitcher(prop, isGlobal);
        processELogEnableRecordParams(prop, isGlobal);
        processELogContentMaxLen(prop, isGlobal);
        processELogAppendMsgMaxLen(prop, isGlobal);
    }

    /**
     * This overload sets enableELog directly, without the isGlobal check or the key lookup, and is
     * not synchronized with processConfig.
     */
    public void processELogSwitcher(boolean enableFlag) {
        TraceLogger.info("ELog enableELog receive value: " + enableFlag);
        ELogConfig.setEnableELog(enableFlag);
    }

    private static void processELogSwitcher(Properties prop, boolean isGlobal) {
        // Under EagleEye the key is "enableELog"; otherwise it is "profiler.elog.enableELog". The
        // same pattern applies to the other switches below.
        String key = ELogConfig.isUnderEagleEyeEnvironment()?"enableELog":"profiler.elog.enableELog";
        String newValStr = prop.getProperty(key);

        if (!isGlobal && newValStr!= null) {
            // Boolean.parseBoolean yields true only for "true" in any letter case. Any other
            // present value, such as "yes" or "1", turns the switch off.
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("ELog enableELog receive value: " + newVal);
            ELogConfig.setEnableELog(newVal);
        }
    }

    private static void processELogDetailSwitcher(Properties prop, boolean isGlobal) {
        String key = ELogConfig.isUnderEagleEyeEnvironment()?"enableELogDetail":"profiler.elog.enableELogDetail";
        String newValStr = prop.getProperty(key);

        if (!isGlobal && newValStr!= null) {
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("ELog enableELogDetail receive value: " + newVal);
            ELogConfig.setEnableELogDetail(newVal);
        }
    }

    private static void processELogStackTraceSwitcher(Properties prop, boolean isGlobal) {
        String key = ELogConfig.isUnderEagleEyeEnvironment()?"enableELogStackTrace":"profiler.elog.enableELogStackTrace";
        String newValStr = prop.getProperty(key);

        if (!isGlobal && newValStr!= null) {
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("ELog enableELogStackTrace receive value: " + newVal);
            ELogConfig.setEnableELogStackTrace(newVal);
        }
    }

    private static void processELogEnableRecordParams(Properties prop, boolean isGlobal) {
        String key = ELogConfig.isUnderEagleEyeEnvironment()?"enableRecordParams":"profiler.elog.enableRecordParams";
        String newValStr = prop.getProperty(key);

        if (!isGlobal && newValStr!= null) {
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("ELog enableRecordParams receive value: " + newVal);
            ELogConfig.setEnableRecordParams(newVal);
        }
    }

    private static void processELogContentMaxLen(Properties prop, boolean isGlobal) {
        // The two length keys use the "profiler.tprof." prefix outside EagleEye, not
        // "profiler.elog.", so they must be configured under that prefix.
        String key = ELogConfig.isUnderEagleEyeEnvironment()?"eLogContentMaxLen":"profiler.tprof.eLogContentMaxLen";
        String newValStr = prop.getProperty(key);

        if (!isGlobal && newValStr!= null) {
            // A malformed value parses to -1, which the setter ignores, so the limit stays as it
            // was; an explicit 0 still takes effect.
            int newVal = CommonUtil.parseIntQuietly(newValStr, -1);
            TraceLogger.info("ELog eLogContentMaxLen receive value: " + newVal);
            ELogConfig.setELogContentMaxLen(newVal);
        }
    }

    private static void processELogAppendMsgMaxLen(Properties prop, boolean isGlobal) {
        String key = ELogConfig.isUnderEagleEyeEnvironment()?"eLogAppendMsgMaxLen":"profiler.tprof.eLogAppendMsgMaxLen";
        String newValStr = prop.getProperty(key);

        if (!isGlobal && newValStr!= null) {
            // Uses the same -1 fallback as the content limit, which setELogAppendMsgMaxLen rejects
            // as negative.
            int newVal = CommonUtil.parseIntQuietly(newValStr, -1);
            TraceLogger.info("ELog eLogAppendMsgMaxLen receive value: " + newVal);
            ELogConfig.setELogAppendMsgMaxLen(newVal);
        }
    }
}
