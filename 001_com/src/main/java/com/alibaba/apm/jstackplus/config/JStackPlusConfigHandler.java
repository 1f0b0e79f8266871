/*
 * Reads a pushed Properties object and hands each JStack Plus key it finds to JStackPlusConfig,
 * logging every switch and number it applies. Keys are looked up through value(), which picks the
 * bare or prefixed name from JStackPlusConfig.isUnderEagleEyeEnvironment(), so that flag has to be
 * set before config arrives. Boolean keys are applied whenever present; numeric keys are applied
 * only when they parse to a positive int.
 */
package com.alibaba.apm.jstackplus.config;

import com.alibaba.apm.common.config.ConfigHandler;
import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.utils.CommonUtil;

import java.util.Properties;

/**
 * Takes JStack Plus settings from the app config (global pushes are ignored). The keys are the
 * names of the config-script commands that set them, with the prefix "profiler.tprof." outside
 * EagleEye; enableRecordParams is the key ELog uses for the same switch.
 */
public final class JStackPlusConfigHandler implements ConfigHandler {

    private static final JStackPlusConfigHandler INSTANCE = new JStackPlusConfigHandler();

    private JStackPlusConfigHandler() {
    }

    public static JStackPlusConfigHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void processConfig(Properties prop, boolean isGlobal) {
        if (isGlobal) {
            return;
        }
        String value;
        if ((value = value(prop, "enableThreadProfiler")) != null) {
            processJStackPlusCallSwitcher(Boolean.parseBoolean(value));
        }
        if ((value = value(prop, "enableGlobalThreadProfiler")) != null) {
            processJStackPlusGlobalCallSwitcher(Boolean.parseBoolean(value));
        }
        if ((value = value(prop, "enableThreadStackRecorder")) != null) {
            processJStackPlusThreadStackRecorder(Boolean.parseBoolean(value));
        }
        if ((value = value(prop, "enableRecordParams")) != null) {
            JStackPlusConfig.setEnableRecordParams(Boolean.parseBoolean(value));
        }
        int number;
        // With -1 as the default and the > 0 test, a missing key or a value of 0 or below is
        // skipped. A positive rt below the minimum is still raised later by JStackPlusConfig's
        // clamp.
        if ((number = CommonUtil.parseIntQuietly(value(prop, "threadProfilerSlowInteractionRt"), -1)) > 0) {
            processJStackPlusSlowInteractionRt(number);
        }
        if ((number = CommonUtil.parseIntQuietly(value(prop, "threadProfilerInteractionSamplingInterval"), -1)) > 0) {
            processJStackPlusInteractionSamplingInterval(number);
        }
    }

    /**
     * For example, outside EagleEye the key "enableThreadProfiler" is read as
     * "profiler.tprof.enableThreadProfiler".
     */
    private static String value(Properties prop, String key) {
        return prop.getProperty(JStackPlusConfig.isUnderEagleEyeEnvironment() ? key : "profiler.tprof." + key);
    }

    /**
     * These process methods can be called directly as well as from processConfig. Each one logs
     * the value it received before storing it.
     */
    public void processJStackPlusCallSwitcher(boolean enable) {
        TraceLogger.info("JStack Plus enableThreadProfiler receive value: " + enable);
        JStackPlusConfig.setEnableThreadProfiler(enable);
    }

    public void processJStackPlusGlobalCallSwitcher(boolean enable) {
        TraceLogger.info("JStack Plus enableGlobalThreadProfiler receive value: " + enable);
        JStackPlusConfig.setEnableGlobalThreadProfiler(enable);
    }

    public void processJStackPlusThreadStackRecorder(boolean enable) {
        TraceLogger.info("JStack Plus enableThreadStackRecorder receive value: " + enable);
        JStackPlusConfig.setEnableThreadStackRecorder(enable);
    }

    /**
     * setSlowInteractionRt raises rt to at least MIN_SLOW_RT, so the stored value can be higher
     * than the one logged here.
     */
    public void processJStackPlusSlowInteractionRt(int rt) {
        TraceLogger.info("JStack Plus threadProfilerSlowInteractionRt receive value: " + rt);
        JStackPlusConfig.setSlowInteractionRt(rt);
    }

    /**
     * The stored interval is raised to at least 1, so a caller passing 0 gets 1.
     */
    public void processJStackPlusInteractionSamplingInterval(int interval) {
        TraceLogger.info("JStack Plus threadProfilerInteractionSamplingInterval receive value: " + interval);
        JStackPlusConfig.setInteractionSamplingInterval(interval);
    }
}
