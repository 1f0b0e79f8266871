/*
 * Binds a recorder to each server thread so slow requests can be found and their stacks sampled.
 * When a server receives a request, the current thread gets a recorder, kept in a ThreadLocal and
 * published in a fixed-size shared array, with a counter of occupied slots. When the server sends
 * its reply, the recorder's trace id is cleared to mark the request as ended. The scheduled finder
 * reads the same array and counter, and frees slots whose recorders are too old. A pooled thread
 * reuses its recorder for later requests by updating its context.
 */
package com.alibaba.apm.jstackplus.core.interaction;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.trace.SpanListener;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * 服务端接收请求时为当前线程登记记录器，供慢请求栈采集使用
 * 记录器保存在ThreadLocal中，同时放入全局数组供定时任务扫描
 */
public class JStackPlusInteractionInterceptor implements SpanListener {

    private static final JStackPlusInteractionInterceptor INSTANCE = new JStackPlusInteractionInterceptor();

    public static JStackPlusInteractionInterceptor getInstance() {
        return INSTANCE;
    }

    private JStackPlusInteractionInterceptor() {
    }

    /**
     * Holds this thread's recorder after its request ends, so the next request on the same thread
     * reuses it; a recorder the finder has deleted stays here until a new one replaces it.
     */
    private ThreadLocal<JStackPlusRecorder> localRecorder = new ThreadLocal<JStackPlusRecorder>();

    /**
     * 当前已经被使用的记录器数量
     */
    private AtomicInteger usedRecordSize = new AtomicInteger(0);

    /**
     * 记录栈信息的数组
     */
    private AtomicReferenceArray<JStackPlusRecorder> recorderArray =
            new AtomicReferenceArray<JStackPlusRecorder>(JStackPlusConstant.MAX_RECORD_SIZE);

    /**
     * Returns the live shared array, not a copy; the finder clears slots in it directly.
     */
    public AtomicReferenceArray<JStackPlusRecorder> getRecorderArray() {
        return recorderArray;
    }

    /**
     * Shared slot counter: incremented here when a slot is won and decremented by the finder when
     * it frees one.
     */
    public AtomicInteger getUsedRecordSize() {
        return usedRecordSize;
    }

    @Override
    public void afterClientSend(final SpanContext context) {
        // DO NOTHING
    }

    @Override
    public void afterClientRecv(final SpanContext context) {
        // DO NOTHING
    }

    @Override
    public void afterServerRecv(final SpanContext context) {
        // Runs on the receiving thread, so Thread.currentThread() inside identifies the thread
        // that serves the request.
        beforeInteractionStart(context);
    }

    @Override
    public void afterServerSend(final SpanContext context) {
        afterInteractionEnd();
    }

    private void beforeInteractionStart(final SpanContext ctx) {
        // 如果没有开启SlowThread监控，则直接返回
        if (!JStackPlusConfig.isEnableThreadProfiler() || !JStackPlusConfig.isEnableGlobalThreadProfiler()) {
            return;
        }

        // 尝试获取ThreadLocal中的记录器
        JStackPlusRecorder recorder;
        // A thread keeps its recorder until the finder deletes it. The count check is only a
        // pre-check; once 1000 slots are used, new threads go untracked.
        if (((recorder = localRecorder.get()) == null || recorder.isDeleted()) && usedRecordSize.get() < JStackPlusConstant.MAX_RECORD_SIZE) {
            // 如果获取不到，并且记录器还有剩余，则新建一个记录器并放入数组
            Thread curThread = Thread.currentThread();
            // Built before any free slot is known; if the scan finds no null slot because other
            // threads filled them after the count check, the loop ends without setting the
            // ThreadLocal and this request goes untracked.
            recorder = new JStackPlusRecorder(curThread.getId(), curThread.getName(), ctx);
            for (int i = 0; i < JStackPlusConstant.MAX_RECORD_SIZE; i++) {
                // The compare-and-set claims the first empty slot atomically, so two threads
                // racing for the same index cannot both store there.
                if (recorderArray.compareAndSet(i, null, recorder)) {
                    // 成功存放并自增usedRecordSize
                    final int usedCount = usedRecordSize.incrementAndGet();
                    // Set only after the slot is won, so the ThreadLocal never points at a
                    // recorder that is missing from the array.
                    localRecorder.set(recorder);
                    if (usedCount >= JStackPlusConstant.MAX_RECORD_SIZE) {
                        TraceLogger.warn("The recorder array for stack trace is full: " + usedCount);
                    }
                    return;
                }
            }
        } else if (recorder != null) {
            // 此处由于容器线程池可能会复用线程，因此每次请求开始前都需要更新
            recorder.updateCtx(ctx);
        }
    }

    private void afterInteractionEnd() {
        JStackPlusRecorder recorder;
        // Does nothing for threads that never got a recorder (profiler off or array full); a null
        // trace id makes the finder skip the recorder.
        if ((recorder = localRecorder.get()) != null) {
            // 置空traceId代表当前请求结束
            recorder.setTraceId(null);
        }
    }


}
