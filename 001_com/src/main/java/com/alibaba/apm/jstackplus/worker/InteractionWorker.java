/*
 * Samples the one thread the recorder names, at a set interval, until that request ends, and
 * builds a call tree from each sample's stack. The tree is stored as an interaction snapshot with
 * the request's time and result code. traceId and startTime are copied at construction so isOver
 * can tell when the thread has moved on to another request. releaseResource hands the slot back to
 * the watcher along with that traceId. Subclasses may override processSingleThreadInfo to build a
 * different tree.
 */
package com.alibaba.apm.jstackplus.worker;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.store.ArmsStoreServer;
import com.alibaba.apm.common.store.EagleEyeStoreServer;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.jstackplus.watcher.AbstractInteractionWatcher;
import com.alibaba.apm.utils.CommonUtil;
import com.alibaba.apm.utils.EagleEyeCoreUtil;
import com.alibaba.apm.utils.EagleEyeEncoder;

import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class InteractionWorker extends AbstractJStackPlusWorker {
    /**
     * Upper bound in milliseconds on one watch; it is also reported as rt when the watch times
     * out.
     */
    protected static final int MAX_INTERACTION_LISTEN_TIME_SPAN = 15000;
    /**
     * 工作线程危险耗时，单次超过此阈值则警告
     */
    private final static int DANGEROUS_LISTEN_MILLS = 1000;
    private long startTime;
    private String traceId;
    protected SpanContext ctx;

    protected JStackPlusRecorder recorder;

    protected AbstractInteractionWatcher watcher;

    public InteractionWorker(ExecutorService executor, JStackPlusRecorder recorder, final int type,
                             AbstractInteractionWatcher watcher, int interval) {
        super(type, executor, MAX_INTERACTION_LISTEN_TIME_SPAN, interval);
        this.recorder = recorder;

        this.ctx = recorder.getCtx();
        this.startTime = recorder.getStartTime();
        this.traceId = recorder.getTraceId();

        this.watcher = watcher;
    }

    @Override
    public boolean isOver() {
        // traceId is compared by reference, so a stopWatch reset to null, or any other String set
        // on the recorder, ends sampling, as does a finished request or a changed start time.
        return JStackPlusUtils.isRequestFinished(recorder)
                || recorder.getTraceId() != traceId
                || recorder.getStartTime() != startTime;
    }

    @Override
    public long processThread() {
        long start = System.currentTimeMillis();
        // Only the watched thread is read, with at most 256 frames of its stack.
        ThreadInfo threadInfo = threadMXBean.getThreadInfo(recorder.getThreadId(), 256);
        long cost = System.currentTimeMillis() - start;
        // A single read over 1000 ms logs a warning but its sample is still used.
        if (cost > DANGEROUS_LISTEN_MILLS) {
            TraceLogger.warn("JStack Plus getThreadInfo cost too much time, suggest to disable the switcher: "
                    + cost + " ms.");
        }
        // A missing or terminated thread gives -1 and leaves the tree unchanged.
        if (threadInfo == null || threadInfo.getThreadState() == Thread.State.TERMINATED) {
            TraceLogger.warn("JStack Plus InteractionWorker get threadInfo failed.");
            return -1;
        }
        processSingleThreadInfo(threadInfo);
        return cost;
    }

    public void processSingleThreadInfo(ThreadInfo threadInfo) {
        Thread.State threadState = threadInfo.getThreadState();
        if (rootStat == null) {
            rootStat = new StackTraceStat(intervalMillis, "[$InteractionRoot]");
        }
        // Read before increaseTime, so nodes created in this sample carry the root's total from
        // before the sample.
        long createTime = rootStat.getAllTime();
        // 记录方法调用次数
        JStackPlusUtils.increaseTime(rootStat, threadState);
        StackTraceStat parent = rootStat;

        final StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        // Walks from the last frame, the thread's entry point, up to the current frame, so the
        // tree runs from outer calls to inner ones; this matches the creation-time order used when
        // storing.
        for (int i = stackTrace.length - 1; i >= 0; i--) {
            parent = JStackPlusUtils.processStackTraceElement(parent, stackTrace[i], threadState, intervalMillis, createTime);
        }
    }

    @Override
    public void releaseResource() {
        // stopWatch returns the watcher slot, clears the recorder's traceId only while it still
        // holds the watched request, and clears the watch flag.
        super.releaseResource();
        if (watcher != null) {
            watcher.stopWatch(recorder, traceId);
        }
    }

    @Override
    public void storeStackTraceStat(StackTraceStat root) {
        // Without a span context rt falls back to 0 and rc to "00"; a timed-out watch replaces
        // both with the 15000 ms cap and "03".
        int defaultRt = ctx == null ? 0 : ctx.getUseTime();
        String defaultRc = ctx == null ? "00" : ctx.getResultCode();
        HashMap<String, Object> props = new HashMap<String, Object>(16);
        props.put("rt", isTimeout ? MAX_INTERACTION_LISTEN_TIME_SPAN : defaultRt);
        props.put("rc", isTimeout ? "03" : defaultRc);
        props.put("stt", type);
        props.put("rootCost", root.getAllTime());
        // The thread name is reported in grouped form.
        props.put("tn", CommonUtil.convert2ThreadNameGroup(recorder.getThreadName()));
        props.put("ip", EagleEyeCoreUtil.getLocalAddress());
        List<StackTraceStat> stackTraceStatList = JStackPlusUtils.transformStatsAsList(root, JStackPlusConstant.ORDER_BY_CREATE_TIME);
        // ctx is passed to the encoder even when it is null.
        String result = EagleEyeEncoder.encodeDumpStr("InteractionSnapshot", ctx, stackTraceStatList, props);
        if (JStackPlusConfig.isUnderEagleEyeEnvironment()) {
            EagleEyeStoreServer.getInstance().store(JStackPlusConstant.JSTACK_PLUS_SNAPSHOT_KEY, result);
        } else {
            ArmsStoreServer.getInstance().store(JStackPlusConstant.JSTACK_PLUS_SNAPSHOT_KEY, result);
        }
    }
}
