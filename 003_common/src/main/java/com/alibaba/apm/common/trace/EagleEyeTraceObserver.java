/*
 * Broadcasts each of the four span phases (client send, client receive, server receive, server
 * send) to every registered listener, in registration order. The list is copy-on-write, so each
 * broadcast iterates a snapshot. Listeners can therefore be registered or removed while a
 * broadcast runs, and that broadcast does not see the change.
 */
package com.alibaba.apm.common.trace;

import com.alibaba.apm.common.model.SpanContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 跨应用调用服务
 *
 */
public class EagleEyeTraceObserver implements TraceObserverInterface {
    private static final EagleEyeTraceObserver SINGLETON = new EagleEyeTraceObserver();

    public static EagleEyeTraceObserver getInstance() {
        return SINGLETON;
    }

    private List<SpanListener> spanListenerList = new CopyOnWriteArrayList<SpanListener>();

    @Override
    public void registerSpanListener(SpanListener spanListener) {
        spanListenerList.add(spanListener);
    }

    @Override
    public void removeSpanListener(SpanListener spanListener) {
        spanListenerList.remove(spanListener);
    }

    @Override
    public void afterClientSend(SpanContext spanContext) {
        for (SpanListener spanListener : spanListenerList) {
            // An exception from a listener is not caught here; it reaches the caller and later
            // listeners miss this event.
            spanListener.afterClientSend(spanContext);
        }
    }

    @Override
    public void afterClientRecv(SpanContext spanContext) {
        for (SpanListener spanListener : spanListenerList) {
            spanListener.afterClientRecv(spanContext);
        }
    }

    @Override
    public void afterServerRecv(SpanContext spanContext) {
        for (SpanListener spanListener : spanListenerList) {
            spanListener.afterServerRecv(spanContext);
        }
    }

    @Override
    public void afterServerSend(SpanContext spanContext) {
        for (SpanListener spanListener : spanListenerList) {
            spanListener.afterServerSend(spanContext);
        }
    }
}
