/*
 * Error record holding a trace id, HTTP status code, error code and message. The from method turns
 * a failed HTTP response into one, and SdkException carries it.
 */
package com.taobao.agent.light.sdk.common;

import com.taobao.agent.light.sdk.util.JsonUtils;
import com.taobao.agent.light.sdk.util.ResponseUtils;
import com.taobao.eagleeye.EagleEye;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

import okhttp3.Response;

@Data
@Builder(toBuilder = true)
public class Status implements Serializable {
    private static final long serialVersionUID = 8478366044363997250L;

    /**
     * Builder defaults run on each build, so a Status built without a trace id gets a fresh value
     * from the trace lookup at that moment; statusCode falls back to -1.
     */
    @Builder.Default
    private String traceId = EagleEye.getTraceId();
    @Builder.Default
    private Integer statusCode = Constants.UNKNOWN_STATUS_CODE;
    private String errCode;
    private String errMsg;

    public static Status from(Response response, String responseBody) {
        try {
            // Any Throwable from parsing or building lands in the fallback, which keeps the HTTP
            // code but marks the error as SDK_RESPONSE_ERROR.
            Result<?> res = JsonUtils.parseObject(responseBody, Result.class);
            return Status.builder()
                    .traceId(ResponseUtils.getTraceId(response))
                    .statusCode(response.code())
                    .errCode(res.getErrCode())
                    .errMsg(res.getErrMsg())
                    .build();
        } catch (Throwable ignored) {
            // body is not a Result: keep the raw body as the message
            return Status.builder()
                    .traceId(ResponseUtils.getTraceId(response))
                    .statusCode(response.code())
                    .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                    .errMsg(responseBody)
                    .build();
        }
    }
}
