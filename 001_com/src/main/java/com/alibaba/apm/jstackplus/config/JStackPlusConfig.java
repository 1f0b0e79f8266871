package com.alibaba.apm.jstackplus.config;

import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;

import java.util.Collections;
import java.util.Set;

/**
 * The switches and numbers of JStack Plus. The thread profiler is off until switched on.
 */
public final class JStackPlusConfig {

    private static volatile boolean underEagleEyeEnvironment = true;

    private static volatile boolean enableServiceProfiler = false;

    private static volatile boolean enableThreadProfiler = false;

    private static volatile boolean enableGlobalThreadProfiler = true;

    private static volatile boolean enableThreadStackRecorder = true;

    private static volatile boolean enableRecordParams = false;

    private static volatile int slowInteractionRt = 1000;

    private static volatile int interactionSamplingInterval = 50;

    private static final int ANOMALY_THREAD_COUNT = 1000;

    private static final int RECORD_GLOBAL_STACK_CYCLE = 10;

    private JStackPlusConfig() {
    }

    public static boolean isUnderEagleEyeEnvironment() {
        return underEagleEyeEnvironment;
    }

    public static void setUnderEagleEyeEnvironment(boolean underEagleEyeEnvironment) {
        JStackPlusConfig.underEagleEyeEnvironment = underEagleEyeEnvironment;
    }

    public static boolean isEnableServiceProfiler() {
        return enableServiceProfiler;
    }

    public static void setEnableServiceProfiler(boolean enableServiceProfiler) {
        JStackPlusConfig.enableServiceProfiler = enableServiceProfiler;
    }

    /**
     * Off as well when the system property EAGLEEYE.JSTACKPLUS.INTERACTION.FORBIDDEN is true.
     */
    public static boolean isEnableThreadProfiler() {
        return enableThreadProfiler && !JStackPlusConstant.EAGLEEYE_JSTACKPLUS_INTERACTION_FORBIDDEN;
    }

    static void setEnableThreadProfiler(boolean enable) {
        enableThreadProfiler = enable;
    }

    public static boolean isEnableGlobalThreadProfiler() {
        return enableGlobalThreadProfiler;
    }

    static void setEnableGlobalThreadProfiler(boolean enable) {
        enableGlobalThreadProfiler = enable;
    }

    /**
     * The thread statistics are always on.
     */
    public static boolean isEnableJvmThreadStatistic() {
        return true;
    }

    /**
     * Whether the thread statistics carry the threads' stacks.
     */
    public static boolean isEnableThreadStackRecorder() {
        return enableThreadStackRecorder;
    }

    static void setEnableThreadStackRecorder(boolean enable) {
        enableThreadStackRecorder = enable;
    }

    public static boolean isEnableRecordParams() {
        return enableRecordParams;
    }

    static void setEnableRecordParams(boolean enable) {
        enableRecordParams = enable;
    }

    public static int getSlowInteractionRt() {
        return slowInteractionRt;
    }

    static void setSlowInteractionRt(int rt) {
        slowInteractionRt = Math.max(rt, JStackPlusConstant.MIN_SLOW_RT);
    }

    public static int getInteractionSamplingInterval() {
        return interactionSamplingInterval;
    }

    static void setInteractionSamplingInterval(int interval) {
        interactionSamplingInterval = Math.max(interval, 1);
    }

    /**
     * With this many live threads or more, the statistics fetch stacks at once.
     */
    public static int getAnomalyThreadCount() {
        return ANOMALY_THREAD_COUNT;
    }

    /**
     * The statistics fetch stacks every this many runs.
     */
    public static int getRecordGlobalStackCycle() {
        return RECORD_GLOBAL_STACK_CYCLE;
    }

    /**
     * Empty: every service counts as core.
     */
    public static Set<String> getCoreServiceSet() {
        return Collections.emptySet();
    }

    /**
     * Empty: no service is ignored.
     */
    public static Set<String> getIgnoredServiceSet() {
        return Collections.emptySet();
    }
}
