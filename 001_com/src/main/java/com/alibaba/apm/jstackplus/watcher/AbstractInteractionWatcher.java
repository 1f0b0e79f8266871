package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.jstackplus.worker.InteractionWorker;

public abstract class AbstractInteractionWatcher extends AbstractJStackPlusWatcher {
    public AbstractInteractionWatcher(final int resourceSize, final String prefix) {
        super(resourceSize, prefix);
    }

    /**
     * Takes a slot before claiming the recorder. If another caller already watches it, the slot is
     * handed back, so a refused request leaves the count unchanged. Returns true only when this
     * call started the worker.
     */
    public boolean requestWatch(JStackPlusRecorder recorder, final int type) {
        if (JStackPlusUtils.checkService(recorder.getService(), recorder.getRpcType()) && requestResource()) {
            // 1-有监听资源并且此方法未被监听则监听
            if (recorder.isWatch().compareAndSet(false, true)) {
                startWatch(recorder, type);
                return true;
            }
            // 2-已在监听则退还资源并返回false
            releaseResource();
        }
        return false;
    }

    /**
     * Tags the span with "tprof" and may attach entry params before sampling starts. The worker
     * calls stopWatch(recorder, watchedTraceId) with the trace it watched when it releases.
     */
    public void startWatch(JStackPlusRecorder recorder, final int type, final int interval) {
        TraceLogger.info("JStack Plus start interaction watch, type: " + type + ", traceId: " + recorder.getTraceId());
        SpanContext ctx = recorder.getCtx();
        if (ctx != null) {
            ctx.putLocalUserData("tprof", "1");

            // 记录入参
            if (JStackPlusConfig.isEnableRecordParams()) {
                ctx.setDump(true);
                ctx.putAttachment("_DUMP_PARAMS", ctx.getEnterParams());
            }
        }

        // 开始dump任务
        InteractionWorker worker = new InteractionWorker(executor, recorder, type, this, interval);
        worker.start();
    }

    public void startWatch(JStackPlusRecorder recorder, final int type) {
        startWatch(recorder, type, JStackPlusConfig.getInteractionSamplingInterval());
    }

    /**
     * Returns the slot first. Resetting traceId, if the thread is still on the watched request,
     * makes isOver of any worker still holding it report true. The watch flag is cleared last, so
     * a new requestWatch can claim the recorder only after this reset.
     */
    public void stopWatch(JStackPlusRecorder recorder, String watchedTraceId) {
        TraceLogger.info("JStack Plus end interaction watch");
        super.releaseResource();
        if (recorder != null) {
            // 重置traceId
            recorder.compareAndSetTraceId(watchedTraceId, null);
            // 设置当前任务已结束
            recorder.isWatch().set(false);
        }
    }
}
