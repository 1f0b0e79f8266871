/*
 * A span that ignores every call, so callers can run the TaoAgentSpan lifecycle without recording
 * anything. The shared INSTANCE holds no state.
 */
package com.taobao.agent.light.sdk.trace;

import javax.annotation.Nullable;

import okhttp3.Response;

public class NoopSpan implements TaoAgentSpan {
    public static final NoopSpan INSTANCE = new NoopSpan();

    @Override
    public void startSpan() {
        // do nothing
    }

    @Override
    public void applySpan() {
        // do nothing
    }

    @Override
    public void endSpan(@Nullable Response res, @Nullable Throwable th) {
        // do nothing
    }
}
