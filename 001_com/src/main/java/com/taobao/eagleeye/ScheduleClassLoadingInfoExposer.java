/*
 * Scheduled task that logs, each minute, how many classes were loaded and unloaded since the
 * previous run, next to the JVM's running totals. The previous totals live in instance fields, so
 * the deltas are correct only while the same instance is run each time.
 */
package com.taobao.eagleeye;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

/**
 * ClassLoading指标采集器，采样间隔：1分钟
 */
class ScheduleClassLoadingInfoExposer implements ScheduleTask {

    private static final StatLogger statLogger = EagleEye.statLoggerBuilder("eagleeye-jvm")
            .maxFileSizeMB(10).maxBackupIndex(1).buildSingleton();

    /**
     * Both fields start at 0, so the first run reports the full totals as the recent counts.
     */
    private long lastTotalLoadedClassCount = 0;

    private long lastTotalUnloadedClassCount = 0;


    @Override
    public void run() throws Exception {
        try {
            // class loading info
            final ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();

            long currentTotalLoadedClassCount = classLoadingMXBean.getTotalLoadedClassCount();
            // For example, 10250 total now against 10000 last time gives 250 recent loads.
            long recentLoadedClassCount = currentTotalLoadedClassCount - lastTotalLoadedClassCount;
            lastTotalLoadedClassCount = currentTotalLoadedClassCount;

            long currentTotalUnloadedClassCount = classLoadingMXBean.getUnloadedClassCount();
            long recentUnloadedClassCount = currentTotalUnloadedClassCount - lastTotalUnloadedClassCount;
            lastTotalUnloadedClassCount = currentTotalUnloadedClassCount;

            // Columns: recent loaded, total loaded, currently loaded, recent unloaded, total
            // unloaded, under the process id, "classloading" and "all".
            statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "classloading", "all").arraySet(
                    recentLoadedClassCount, currentTotalLoadedClassCount, classLoadingMXBean.getLoadedClassCount(),
                    recentUnloadedClassCount, currentTotalUnloadedClassCount);
        } catch (Throwable e) {
        }
    }

    @Override
    public long getIntervalMillis() {
        return TimeUnit.MINUTES.toMillis(1);
    }
}
