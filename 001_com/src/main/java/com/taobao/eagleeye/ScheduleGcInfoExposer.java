/*
 * Scheduled task that logs, each minute and for each garbage collector, the collection count and
 * time since the previous run together with the cumulative values. Per-collector previous values
 * are kept in a map in the instance, keyed by collector name.
 */
package com.taobao.eagleeye;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Gc指标采集器，采样间隔：1分钟
 */
class ScheduleGcInfoExposer implements ScheduleTask {

    private static final StatLogger statLogger = EagleEye.statLoggerBuilder("eagleeye-jvm")
            .maxFileSizeMB(10).maxBackupIndex(1).buildSingleton();

    /**
     * Maps collector name to {last count, last time in ms}. The arrays are changed in place, so no
     * put is needed after the first one.
     */
    private Map<String, long[]> lastGcStatusMap = new HashMap<String, long[]>();

    @Override
    public void run() throws Exception {
        try {
            final List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();

            for (final GarbageCollectorMXBean gcBean : gcMXBeans) {
                if (gcBean == null) {
                    continue;
                }

                final String name = gcBean.getName();

                long[] vals = lastGcStatusMap.get(name);
                if (vals == null) {
                    // A collector seen for the first time starts from zero, so its first row shows
                    // its cumulative count and time as recent.
                    vals = new long[] {0, 0};
                    lastGcStatusMap.put(name, vals);
                }

                long currentCollectionCount = gcBean.getCollectionCount();
                // For example, 42 collections now against 40 stored gives 2 recent collections.
                long recentCollectionCount = currentCollectionCount - vals[0];
                vals[0] = currentCollectionCount;

                long currentCollectionTime = gcBean.getCollectionTime();
                long recentCollectionTime = currentCollectionTime - vals[1];
                vals[1] = currentCollectionTime;

                // The cumulative columns are read from the bean again, so they can be slightly
                // ahead of the values used for the deltas.
                statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "gc", gcBean.getName()).arraySet(
                        recentCollectionCount, recentCollectionTime, gcBean.getCollectionCount(), gcBean.getCollectionTime());

            }
        } catch (Throwable e) {
        }
    }

    @Override
    public long getIntervalMillis() {
        return TimeUnit.MINUTES.toMillis(1);
    }
}
