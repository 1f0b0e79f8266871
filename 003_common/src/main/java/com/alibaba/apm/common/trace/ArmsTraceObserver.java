/*
 * Singleton that fans each client or server send and receive event out to every registered
 * SpanListener, in registration order, with the same SpanContext.
 */
package com.alibaba.apm.common.trace;

import com.alibaba.apm.common.model.SpanContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The span observer of the ARMS environment, apart from EagleEye's.
 */
public class ArmsTraceObserver implements TraceObserverInterface {

    private static final ArmsTraceObserver INSTANCE = new ArmsTraceObserver();

    /**
     * Copy-on-write, so each notification walks a snapshot: listeners registered or removed during
     * a callback only affect later events.
     */
    private final List<SpanListener> listeners = new CopyOnWriteArrayList<SpanListener>();

    private ArmsTraceObserver() {
    }

    public static ArmsTraceObserver getInstance() {
        return INSTANCE;
    }

    @Override
    public void registerSpanListener(SpanListener spanListener) {
        // Duplicates are allowed; a listener added twice is called twice per event, and remove
        // drops one occurrence.
        listeners.add(spanListener);
    }

    @Override
    public void removeSpanListener(SpanListener spanListener) {
        listeners.remove(spanListener);
    }

    @Override
    public void afterClientSend(SpanContext spanContext) {
        // An exception from one listener propagates to the caller and skips the listeners after
        // it.
        listeners.forEach(l -> l.afterClientSend(spanContext));
    }

    @Override
    public void afterClientRecv(SpanContext spanContext) {
        listeners.forEach(l -> l.afterClientRecv(spanContext));
    }

    @Override
    public void afterServerRecv(SpanContext spanContext) {
        listeners.forEach(l -> l.afterServerRecv(spanContext));
    }

    @Override
    public void afterServerSend(SpanContext spanContext) {
        listeners.forEach(l -> l.afterServerSend(spanContext));
    }
}
