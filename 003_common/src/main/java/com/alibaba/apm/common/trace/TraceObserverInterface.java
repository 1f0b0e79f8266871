/*
 * Keeps a list of SpanListeners and passes each client send, client receive, server receive and
 * server send event on to them.
 */
package com.alibaba.apm.common.trace;

import com.alibaba.apm.common.model.SpanContext;

public interface TraceObserverInterface {

    void registerSpanListener(SpanListener spanListener);

    void removeSpanListener(SpanListener spanListener);

    void afterClientSend(SpanContext spanContext);

    void afterClientRecv(SpanContext spanContext);

    void afterServerRecv(SpanContext spanContext);

    void afterServerSend(SpanContext spanContext);
}
