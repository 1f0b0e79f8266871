/*
 * Scheduled task that logs, every hour, the JVM name and start time, its input arguments as one
 * row, and each system property as its own row, using space as the value delimiter.
 */
package com.taobao.eagleeye;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runtime指标采集器，采样间隔：60分钟
 */
class ScheduleRuntimeInfoExposer implements ScheduleTask {

    private static final StatLogger statLogger = EagleEye.statLoggerBuilder("eagleeye-runtime")
            .valueDelimiter(' ').maxFileSizeMB(10).maxBackupIndex(1).buildSingleton();

    @Override
    public void run() throws Exception {
        try {
            final RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();

            statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "runtime", "name").strArray(runtimeMxBean.getName());
            // Start time in epoch milliseconds, written as a string.
            statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "runtime", "startTime").strArray(String.valueOf(runtimeMxBean.getStartTime()));

            final List<String> arguments = runtimeMxBean.getInputArguments();
            // With no input arguments, no "inputArguments" row is written for that run.
            if (arguments != null && !arguments.isEmpty()) {
                statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "runtime", "inputArguments").strArray(arguments.toArray(new String[arguments.size()]));
            }

            final Map<String, String> systemProperties = runtimeMxBean.getSystemProperties();
            for (Map.Entry<String, String> entry : systemProperties.entrySet()) {
                // The property key is the third stat key and its value the only value, so a JVM
                // with 60 properties writes 60 "system" rows.
                statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "system", entry.getKey()).strArray(entry.getValue());
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public long getIntervalMillis() {
        return TimeUnit.HOURS.toMillis(1);
    }
}
