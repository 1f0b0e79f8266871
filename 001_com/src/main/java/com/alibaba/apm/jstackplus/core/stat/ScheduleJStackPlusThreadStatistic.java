/*
 * Runs once a minute as a scheduled task and reports JVM thread snapshots as counted and summed
 * statistics. A run does nothing when thread statistics are disabled. Otherwise it decides whether
 * this run must capture stacks, gets the snapshot list from the global snapshot handler, and sends
 * one record per snapshot. Records go to the EagleEye stat server in that environment and to the
 * Arms stat server elsewhere. The static cycle counter carries its value from one run to the next.
 */
package com.alibaba.apm.jstackplus.core.stat;

import com.alibaba.apm.common.schedule.ScheduleTask;
import com.alibaba.apm.common.stat.ArmsStatServer;
import com.alibaba.apm.common.stat.EagleEyeStatServer;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusGlobalSnapshot;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.utils.EagleEyeCoreUtil;

import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScheduleJStackPlusThreadStatistic implements ScheduleTask {

    private static final ScheduleJStackPlusThreadStatistic INSTANCE = new ScheduleJStackPlusThreadStatistic();
    private ScheduleJStackPlusThreadStatistic() {}
    public static ScheduleJStackPlusThreadStatistic getInstance() {
        return INSTANCE;
    }


    private static ThreadMXBean threadMXBean = EagleEyeCoreUtil.getThreadMXBean();
    /**
     * Starts at the cycle length, so the first run already goes past it and captures stacks.
     */
    private static int count = JStackPlusConfig.getRecordGlobalStackCycle();
    @Override
    public void run() throws Exception {

        if (!JStackPlusConfig.isEnableJvmThreadStatistic()) {
            return;
        }

        boolean fetchStack = false;
        //线程数超标 或者 计数周期间隔
        if (++count > JStackPlusConfig.getRecordGlobalStackCycle() || threadMXBean.getThreadCount() > JStackPlusConfig.getAnomalyThreadCount()) {
            fetchStack = true;
            count = 1;
        }

        List<JStackPlusGlobalSnapshot> snapshotList = JStackPlusGlobalSnapshotHandler.getInstance().fetchGlobalSnapshotList(fetchStack);
        outputStat(snapshotList);
    }

    private void outputStat(List<JStackPlusGlobalSnapshot> snapshotList) {

        // A null list means there is nothing to report for this run.
        if (snapshotList == null) {
            return;
        }

        String localIp = EagleEyeCoreUtil.getLocalAddress();
        for (JStackPlusGlobalSnapshot s : snapshotList) {
            // One statistic row is keyed by host address, thread name group, thread state and
            // stack trace, so identical snapshots from the same host add up in one row.
            String[] keys = new String[]{localIp, s.getThreadNameGroup(), s.getThreadState(), s.getStackTrace()};

            if (JStackPlusConfig.isUnderEagleEyeEnvironment()) {
                // Adds the snapshot's count and sums its CPU time under the thread stat key.
                EagleEyeStatServer.getInstance().countAndSum(JStackPlusConstant.JSTACK_PLUS_THREAD_STAT_KEY, keys, s.getCount(), s.getCpuTime());
            } else {
                ArmsStatServer.getInstance().countAndSum(JStackPlusConstant.JSTACK_PLUS_THREAD_STAT_KEY, keys, s.getCount(), s.getCpuTime());
            }
        }
    }
    @Override
    public long getIntervalWithMills() {
        return TimeUnit.MINUTES.toMillis(1);
    }
}
