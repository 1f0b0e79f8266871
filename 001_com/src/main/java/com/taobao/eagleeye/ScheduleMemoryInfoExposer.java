/*
 * Scheduled task that logs, each minute and for each memory pool, its init, used, committed and
 * max bytes, with no state kept between runs.
 */
package com.taobao.eagleeye;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Memory指标采集器，采样间隔：1分钟
 */
class ScheduleMemoryInfoExposer implements ScheduleTask {

    private static final StatLogger statLogger = EagleEye.statLoggerBuilder("eagleeye-jvm")
            .maxFileSizeMB(10).maxBackupIndex(1).buildSingleton();

    @Override
    public void run() throws Exception {
        try {
            final List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();

            for (final MemoryPoolMXBean memoryPool : memoryPools) {
                if (memoryPool == null) {
                    continue;
                }

                final MemoryUsage usage = memoryPool.getUsage();
                // Pools with no usage data are skipped without writing a row.
                if (usage == null) {
                    continue;
                }

                final String poolName = memoryPool.getName();
                // Per MemoryUsage, init and max can be -1 when undefined, and they are logged as
                // they are.
                statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "memory", poolName).arraySet(usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax());
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public long getIntervalMillis() {
        return TimeUnit.MINUTES.toMillis(1);
    }
}
