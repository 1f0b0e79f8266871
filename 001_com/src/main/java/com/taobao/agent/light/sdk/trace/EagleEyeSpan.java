/*
 * Traces one outgoing OkHttp request as an EagleEye client RPC. The host is the service name, and
 * the verb plus encoded path (e.g. "POST /v1/chat") is the method name. startSpan opens the RPC,
 * and also a root trace when the thread has no context. applySpan puts the RPC context back on the
 * current thread. endSpan reports the outcome once and ends any root trace that startSpan opened.
 */
package com.taobao.agent.light.sdk.trace;

import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.RpcContext_inner;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import okhttp3.Request;
import okhttp3.Response;

@RequiredArgsConstructor
public class EagleEyeSpan implements TaoAgentSpan {
    private final String serviceName;
    private final String methodName;
    /**
     * Stays 0 when the request has no body, because the failed dereference in the constructor is
     * swallowed.
     */
    private long contentLength = 0L;
    private RpcContext_inner current;
    /**
     * Non-null only when startSpan opened a root trace; endSpan restores it and ends that trace
     * after the RPC.
     */
    private RpcContext_inner parent;
    private volatile boolean ended = false;

    public static EagleEyeSpan start(Request req) {
        EagleEyeSpan span = new EagleEyeSpan(req);
        span.startSpan();
        return span;
    }

    public EagleEyeSpan(Request req) {
        this.serviceName = req.url().host();
        this.methodName = req.method() + " " + req.url().encodedPath();
        try {
            this.contentLength = req.body().contentLength();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void startSpan() {
        if (EagleEye.getRpcContext() == null) {
            EagleEye.startTrace(EagleEye.generateTraceId(null), Constants.OPEN_TAO_AGENT_CLIENT, 90, new Object[0]);
            parent = EagleEye.getRpcContext();
        }
        EagleEye.startRpc(serviceName, methodName, 91);
        current = EagleEye.getRpcContext();
        // Async mode lets this context be set again on other threads through applySpan.
        current.setAsyncMode(true);
        EagleEye.requestSize(contentLength);
        EagleEye.rpcClientSend();
    }

    @Override
    public void applySpan() {
        EagleEye.setRpcContext(current);
    }

    @Override
    public void endSpan(@Nullable Response response, @Nullable Throwable th) {
        if (ended) {
            return;
        }
        try {
            if (current != null) {
                EagleEye.setRpcContext(current);
                EagleEye.attribute("rpcName", "RPC");
                if (response != null && response.header(Constants.X_REAL_IP) != null) {
                    EagleEye.remoteIp(response.header(Constants.X_REAL_IP));
                }
                if (th != null) {
                    // Line breaks and pipes in the message become spaces, and a null message is
                    // recorded as the text null.
                    EagleEye.rpcClientRecv("01", String.valueOf(th.getMessage()).replaceAll("[\\r\\n|]", " "));
                } else if (response != null && !response.isSuccessful()) {
                    EagleEye.rpcClientRecv("01", response.code());
                } else {
                    EagleEye.rpcClientRecv("00", null);
                }
            }
            if (parent != null) {
                EagleEye.setRpcContext(parent);
                EagleEye.endTrace("00");
            }
        } finally {
            // Set in finally so that a span whose reporting threw is still never reported twice.
            ended = true;
        }
    }
}
