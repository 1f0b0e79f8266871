package com.alibaba.apm.jstackplus.model;

import com.alibaba.apm.common.model.SpanContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The request a server thread is serving: its trace id (null once it ended), start time,
 * service and rpc type, and whether a watcher samples it.
 */
public class JStackPlusRecorder {

    private final long threadId;

    private final String threadName;

    private final AtomicBoolean watch = new AtomicBoolean(false);

    private final AtomicReference<String> traceId = new AtomicReference<String>();

    private volatile SpanContext ctx;

    private volatile long startTime;

    private volatile String service;

    private volatile int rpcType;

    private volatile boolean deleted;

    public JStackPlusRecorder(long threadId, String threadName, SpanContext ctx) {
        this.threadId = threadId;
        this.threadName = threadName;
        updateCtx(ctx);
    }

    /**
     * The thread's next request.
     */
    public void updateCtx(SpanContext ctx) {
        this.ctx = ctx;
        this.startTime = System.currentTimeMillis();
        this.service = ctx == null ? null : ctx.getService();
        this.rpcType = ctx == null ? 0 : ctx.getRpcType();
        this.traceId.set(ctx == null ? null : ctx.getTraceId());
    }

    public String getTraceId() {
        return traceId.get();
    }

    public void setTraceId(String traceId) {
        this.traceId.set(traceId);
    }

    /**
     * Clears the trace id only while it is still expected (the same String).
     */
    public boolean compareAndSetTraceId(String expected, String traceId) {
        return this.traceId.compareAndSet(expected, traceId);
    }

    /**
     * Marks the recorder as dropped from the scan, so its thread takes a new one.
     */
    public void delete() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public AtomicBoolean isWatch() {
        return watch;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getService() {
        return service;
    }

    public int getRpcType() {
        return rpcType;
    }

    public SpanContext getCtx() {
        return ctx;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }
}
