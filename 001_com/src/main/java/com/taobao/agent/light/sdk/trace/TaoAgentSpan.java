/*
 * Lifecycle of a traced request: start it, reapply it on a thread, then end it with a response or
 * an error.
 */
package com.taobao.agent.light.sdk.trace;

import javax.annotation.Nullable;

import okhttp3.Response;

public interface TaoAgentSpan {

    void startSpan();

    void applySpan();

    void endSpan(@Nullable Response res, @Nullable Throwable th);
}
