/*
 * Unchecked exception that carries a Status, the same error record built from failed HTTP
 * responses. Its accessors read straight from that Status, and getMessage renders it as JSON.
 */
package com.taobao.agent.light.sdk.common;

import com.taobao.agent.light.sdk.util.JsonUtils;

import lombok.Getter;

public class SdkException extends RuntimeException {
    private static final long serialVersionUID = 7089633138319999379L;
    @Getter
    private final Status status;

    /**
     * Wrapping an SdkException keeps its Status and stack trace, so a rethrow keeps the original
     * code. Any other cause gets defaultErrCode, a message such as "SocketTimeoutException: Read
     * timed out" and status code -1.
     */
    public SdkException(Throwable cause, String defaultErrCode) {
        super(cause);
        if (cause instanceof SdkException) {
            this.status = ((SdkException) cause).status;
            setStackTrace(cause.getStackTrace());
        } else {
            this.status = Status.builder()
                    .errCode(defaultErrCode)
                    .errMsg(String.format("%s: %s", cause.getClass().getSimpleName(), cause.getMessage()))
                    .build();
        }
    }

    public SdkException(Status status) {
        super(status.getErrMsg());
        this.status = status;
    }

    public SdkException(Status status, Throwable cause) {
        super(status.getErrMsg(), cause);
        this.status = status;
    }

    /**
     * This replaces the superclass message, so logs show the whole Status as JSON, with code,
     * trace id and status code.
     */
    @Override
    public String getMessage() {
        return JsonUtils.toJSONString(this.status);
    }

    public String getErrMsg() {
        return this.status.getErrMsg();
    }

    public String getErrCode() {
        return this.status.getErrCode();
    }

    public Integer getStatusCode() {
        return this.status.getStatusCode();
    }

    public String getTraceId() {
        return this.status.getTraceId();
    }

    /**
     * Builds a status with HTTP code 400 and the SDK_PARAM_ERROR code.
     */
    public static SdkException ofParamError(String errMsg) {
        return new SdkException(Status.builder()
                .statusCode(Constants.BAD_REQUEST_STATUS_CODE)
                .errCode(SdkErrorCode.PARAM_ERROR.getValue())
                .errMsg(errMsg)
                .build());
    }
}
