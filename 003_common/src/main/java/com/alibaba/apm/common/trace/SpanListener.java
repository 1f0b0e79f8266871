package com.alibaba.apm.common.trace;

import com.alibaba.apm.common.model.SpanContext;

/**
 * Told when a span is sent or received, on the client or the server side.
 */
public interface SpanListener {

    void afterClientSend(SpanContext ctx);

    void afterClientRecv(SpanContext ctx);

    void afterServerRecv(SpanContext ctx);

    void afterServerSend(SpanContext ctx);
}
