/*
 * Carries the tracing span attached to the request through the call, copies trace and user-data
 * headers from the EagleEye context onto the outgoing request, and ends the span when the call
 * completes. The span and a streaming flag are read from request tags. For streaming calls a
 * successful response leaves the span open, and the RPC context is cleared only on failure.
 * Headers are built with the span applied, and the thread's previous RPC context is always
 * restored afterwards.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.agent.light.sdk.trace.NoopSpan;
import com.taobao.agent.light.sdk.trace.TaoAgentSpan;
import com.taobao.agent.light.sdk.util.EagleEyeUtils;
import com.taobao.agent.light.sdk.util.MixUtils;
import com.taobao.eagleeye.EagleEye;

import java.io.IOException;

import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

@Slf4j
public class EagleEyeInterceptor implements Interceptor {
    @NotNull @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request req = chain.request();
        // Requests without a span tag get the no-op span, so later code needs no null checks.
        TaoAgentSpan span = MixUtils.defaultIfNull(req.tag(TaoAgentSpan.class), NoopSpan.INSTANCE);
        boolean stream = MixUtils.isTrue(req.tag(Boolean.class));
        try {
            Request request = rebuild(req, span);
            Response response = chain.proceed(request);
            // A streaming response is still being read, so its span is left open for whoever
            // consumes the body.
            if (!stream) {
                span.endSpan(response, null);
            }
            return response;
        } catch (Exception e) {
            span.endSpan(null, e);
            if (stream) {
                EagleEye.clearRpcContext();
            }
            throw e;
        }
    }

    private Request rebuild(Request req, TaoAgentSpan span) {
        Object preContext = EagleEye.getRpcContext();
        try {
            span.applySpan();
            Request.Builder builder = req.newBuilder();
            if (EagleEye.getTraceId() != null) {
                builder.header(Constants.EAGLE_EYE_TRACE_ID, EagleEye.getTraceId());
            }
            if (EagleEye.getRpcId() != null) {
                builder.header("EagleEye-RpcId", EagleEye.getRpcId());
            }
            // If exporting the user data throws, test traffic still gets a fixed marker header and
            // other traffic gets no user-data header.
            if (EagleEye.exportPrintableUserData() != null) {
                try {
                    builder.header("EagleEye-UserData", EagleEye.exportPrintableUserData());
                } catch (Exception ignored) {
                    if (EagleEyeUtils.isTestFlow()) {
                        builder.header("EagleEye-UserData", "t=1&");
                    }
                }
            }
            if (!MixUtils.isBlank(EagleEye.getUserData(Constants.DPATH_ENV))) { // 有环境标透传环境标
                builder.header(Constants.X_BIZ_INFO, MixUtils.buildXBizInfo(req, EagleEye.getUserData(Constants.DPATH_ENV)));
            }
            return builder.build();
        } finally {
            // This runs even when building fails, so applying the span never changes the caller
            // thread's context.
            EagleEye.setRpcContext(preContext);
        }
    }
}
