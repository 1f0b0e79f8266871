/*
 * Samples every live thread for a fixed number of rounds and merges the stacks of running threads
 * into one call tree, which is encoded as a hot-method snapshot and stored. isOver counts
 * samplingCount down. processThread dumps all threads and feeds each eligible one into rootStat.
 * releaseResource also ends the HotMethodWatcher's watch. storeStackTraceStat sends the tree,
 * sorted by total time, to EagleEye or ARMS storage depending on the config.
 */
package com.alibaba.apm.jstackplus.worker;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.store.ArmsStoreServer;
import com.alibaba.apm.common.store.EagleEyeStoreServer;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.BlockCall;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.jstackplus.watcher.HotMethodWatcher;
import com.alibaba.apm.utils.EagleEyeCoreUtil;
import com.alibaba.apm.utils.EagleEyeEncoder;

import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class HotMethodWorker extends AbstractJStackPlusWorker {
    private static final int MAX_GLOBAL_LISTEN_TIME_SPAN = 300000;

    private int samplingCount;
    private String user;
    private HotMethodWatcher watcher;

    public HotMethodWorker(ExecutorService executor, int samplingCount, String user, HotMethodWatcher watcher) {
        // Listen span capped at 300000 ms (five minutes), interval 100.
        super(JStackPlusConstant.HOT_METHOD_TYPE_INDEX, executor, MAX_GLOBAL_LISTEN_TIME_SPAN, 100);
        this.samplingCount = samplingCount;
        this.user = user;
        this.watcher = watcher;
    }

    @Override
    public boolean isOver() {
        // Pre-decrement: with samplingCount 3 the calls see 2, 1 and 0 and return false, then -1
        // on the fourth call and return true.
        return --samplingCount < 0;
    }

    @Override
    public long processThread() {
        long start = System.currentTimeMillis();
        // Passing false and false skips lock and synchronizer data. The elapsed time is returned
        // as the cost, and -1 is returned when nothing was dumped.
        ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(false, false);
        long cost = System.currentTimeMillis() - start;
        TraceLogger.info("JStack Plus dump all thread info once cost: " + cost + "ms.");
        if (threadInfos == null) {
            return -1;
        }
        // Null entries, terminated threads and the thread whose id equals currentThreadId are
        // skipped.
        for (ThreadInfo threadInfo : threadInfos) {
            if (threadInfo != null && threadInfo.getThreadState() != Thread.State.TERMINATED
                    && currentThreadId != threadInfo.getThreadId()) {
                processThreadStatThreadInfo(threadInfo);
            }
        }
        return cost;
    }

    private void processThreadStatThreadInfo(ThreadInfo threadInfo) {
        Thread.State threadState = threadInfo.getThreadState();
        final StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        // Only RUNNABLE threads with a non-empty stack count, and only when BlockCall does not
        // list the top frame, so waiting threads and blocking calls add no time to hot methods.
        if (threadState != Thread.State.RUNNABLE || stackTrace == null || stackTrace.length <= 0
                || BlockCall.isBlockCall(stackTrace[0].getClassName(), stackTrace[0].getMethodName())) {
            return;
        }
        if (rootStat == null) {
            rootStat = new StackTraceStat(1, "[$root]");
        }
        // createTime is read before increaseTime, so nodes made in this sample carry the root's
        // total from before the sample.
        long createTime = rootStat.getAllTime();
        // 记录方法调用次数
        JStackPlusUtils.increaseTime(rootStat, threadState);
        StackTraceStat parent = rootStat;
        // Starts at stackTrace[0], the most recent frame, so children of the root are the methods
        // running at dump time and callers hang below them.
        for (int i = 0; i < stackTrace.length; i++) {
            parent = JStackPlusUtils.processStackTraceElement(parent, stackTrace[i], threadState, 1, createTime);
        }
    }

    @Override
    public void releaseResource() {
        // The base release runs first, then the watcher is told the global watch has ended.
        super.releaseResource();
        if (watcher != null) {
            watcher.stopWatch();
        }
    }

    @Override
    public void storeStackTraceStat(StackTraceStat root) {
        // 生成渲染数据
        HashMap<String, Object> props = new HashMap<String, Object>(16);
        props.put("rt", listenSpan);
        props.put("stt", type);
        props.put("rootCost", root.getAllTime());
        props.put("user", user);
        props.put("ip", EagleEyeCoreUtil.getLocalAddress());
        List<StackTraceStat> stackTraceStatList = JStackPlusUtils.transformStatsAsList(root, JStackPlusConstant.ORDER_BY_ALL_TIME);
        // The encoder gets no span context; the listen span, type, root time, user and local
        // address travel in props.
        String result = EagleEyeEncoder.encodeDumpStr("HotMethodSnapshot", null,
                stackTraceStatList, props);
        if (JStackPlusConfig.isUnderEagleEyeEnvironment()) {
            EagleEyeStoreServer.getInstance().store(JStackPlusConstant.JSTACK_PLUS_SNAPSHOT_KEY, result);
        } else {
            ArmsStoreServer.getInstance().store(JStackPlusConstant.JSTACK_PLUS_SNAPSHOT_KEY, result);
        }
    }
}
