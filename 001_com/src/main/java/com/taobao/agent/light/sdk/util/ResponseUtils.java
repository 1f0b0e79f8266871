/*
 * Turns OkHttp responses and call failures into SDK data or SdkException values. parseResult reads
 * a JSON body wrapped in Result and throws on a missing response, a non-2xx status, an error
 * Result or an unreadable body. parseSseFailure builds, but does not throw, the exception for a
 * failed event stream, and classifies transport errors by walking their cause chain. Both read the
 * body through getResponseBody and tag errors with getTraceId.
 */
package com.taobao.agent.light.sdk.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.agent.light.sdk.common.Result;
import com.taobao.agent.light.sdk.common.SdkErrorCode;
import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.common.Status;
import com.taobao.eagleeye.EagleEye;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;
import javax.net.ssl.SSLException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class ResponseUtils {

    /**
     * Prefers the server's trace header; when it is blank or missing, falls back to the thread's
     * EagleEye trace id, which may itself be null.
     */
    @Nullable
    public static String getTraceId(Response response) {
        return (response != null && !MixUtils.isBlank(response.header(Constants.EAGLE_EYE_TRACE_ID)))
                ? response.header(Constants.EAGLE_EYE_TRACE_ID)
                : EagleEye.getTraceId();
    }

    public static <T> T parseResult(@Nullable Response response, TypeReference<Result<T>> bodyType)
            throws SdkException {
        // With no response there is no trace or status to report, so only the network error code
        // and message are set.
        if (response == null) {
            throw new SdkException(
                    Status.builder()
                            .errCode(SdkErrorCode.NETWORK_ERROR.getValue())
                            .errMsg("Get response failed!")
                            .build());
        }

        try {
            // The body is read as a string once and reused for both the error status and parsing,
            // since an OkHttp body can be consumed only once.
            String body = getResponseBody(response).string();
            Assert.isTrue(
                    response.isSuccessful(),
                    () -> new SdkException(Status.from(response, body)));

            // An empty body makes parseObject return null, so res.isSuccess() throws and the
            // generic catch reports RESPONSE_ERROR.
            Result<T> res = JsonUtils.parseObject(body, bodyType);
            if (!res.isSuccess()) {
                throw new SdkException(
                        Status.builder()
                                .traceId(getTraceId(response))
                                .statusCode(response.code())
                                .errCode(res.getErrCode())
                                .errMsg(res.getErrMsg())
                                .build());
            }
            return res.getData();
        } catch (SdkException ex) {
            throw ex;
        } catch (Exception e) {
            throw new SdkException(
                    Status.builder()
                            .traceId(getTraceId(response))
                            .statusCode(response.code())
                            .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                            .errMsg("Failed read response body: " + e.getMessage())
                            .build(),
                    e);
        }
    }

    public static SdkException parseSseFailure(@Nullable Throwable th, @Nullable Response response) {
        // A transport failure takes precedence over any response. Without a response, the status
        // code falls back to BAD_REQUEST_STATUS_CODE.
        if (th != null) {
            // Parse errCode from exception
            SdkErrorCode errorCode = classifyException(th);
            String errorMsg = buildErrorMessage(th, response);
            return new SdkException(
                    Status.builder()
                            .traceId(getTraceId(response))
                            .statusCode(response != null ? response.code() : Constants.BAD_REQUEST_STATUS_CODE)
                            .errCode(errorCode.getValue())
                            .errMsg(errorMsg)
                            .build(),
                    th);
        }

        if (response == null) {
            return new SdkException(
                    Status.builder()
                            .errCode(SdkErrorCode.NETWORK_ERROR.getValue())
                            .errMsg("Get response failed!")
                            .build());
        }

        try {
            String body = getResponseBody(response).string();
            // The first line starting with data: supplies the error payload. For example, lines
            // "event: error" and "data: {...}" pass "{...}" to Status.from. A body with no such
            // line becomes the errMsg as is.
            for (String s : body.split("\n")) {
                s = s.trim();
                if (s.startsWith("data:")) {
                    body = s.replace("data:", "").trim();
                    return new SdkException(Status.from(response, body));
                }
            }

            return new SdkException(
                    Status.builder()
                            .traceId(getTraceId(response))
                            .statusCode(response.code())
                            .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                            .errMsg(body)
                            .build());
        } catch (SdkException ex) {
            // Returned as is, so an SdkException raised while reading the body keeps its own code.
            return ex;
        } catch (Throwable ex) {
            // Any other failure while reading, Errors included, becomes RESPONSE_ERROR with the
            // cause attached.
            return new SdkException(
                    Status.builder()
                            .traceId(getTraceId(response))
                            .statusCode(response.code())
                            .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                            .errMsg("Failed read response body: " + ex.getMessage())
                            .build(),
                    ex);
        }
    }

    /**
     * A missing body is reported as a RESPONSE_ERROR SdkException with trace id and status,
     * supplied to Assert.notNull.
     */
    public static ResponseBody getResponseBody(Response response) {
        return Assert.notNull(
                response.body(),
                () ->
                        new SdkException(
                                Status.builder()
                                        .traceId(getTraceId(response))
                                        .statusCode(response.code())
                                        .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                                        .errMsg("response body is null")
                                        .build()));
    }

    /**
     * Walks from the outer exception inward and returns the code of the first cause of a known
     * type, so a wrapper's type wins over its cause's. A chain with no known type maps to
     * NETWORK_ERROR.
     */
    private static SdkErrorCode classifyException(Throwable throwable) {
        if (throwable == null) {
            return SdkErrorCode.UNKNOWN_ERROR;
        }

        // Check exception type
        Throwable cause = throwable;
        while (cause != null) {
            if (cause instanceof SocketTimeoutException) {
                // Determine timeout type from exception message
                String message = cause.getMessage();
                // Keywords are tried in the order connect, read, write. "connect timed out" gives
                // CONNECT_TIMEOUT and "Read timed out" gives READ_TIMEOUT. A null or unmatched
                // message, such as "timeout", also gives READ_TIMEOUT.
                if (message != null) {
                    if (message.contains("connect") || message.contains("Connect")) {
                        return SdkErrorCode.CONNECT_TIMEOUT;
                    } else if (message.contains("read") || message.contains("Read")) {
                        return SdkErrorCode.READ_TIMEOUT;
                    } else if (message.contains("write") || message.contains("Write")) {
                        return SdkErrorCode.WRITE_TIMEOUT;
                    }
                }
                return SdkErrorCode.READ_TIMEOUT;
            } else if (cause instanceof ConnectException) {
                return SdkErrorCode.CONNECTION_REFUSED;
            } else if (cause instanceof UnknownHostException) {
                return SdkErrorCode.DNS_RESOLUTION_FAILED;
            } else if (cause instanceof SSLException) {
                return SdkErrorCode.SSL_HANDSHAKE_FAILED;
            } else if (cause instanceof TimeoutException) {
                return SdkErrorCode.READ_TIMEOUT;
            }

            cause = cause.getCause();
        }

        // Default to network error
        return SdkErrorCode.NETWORK_ERROR;
    }

    /**
     * Builds text such as "SocketTimeoutException: timeout [HTTP 504 Gateway Timeout] [URL: ...]".
     * The message part is skipped when null or empty, and the bracketed parts appear only when
     * there is a response.
     */
    private static String buildErrorMessage(Throwable throwable, @Nullable Response response) {
        if (throwable == null) {
            return "Unknown error";
        }

        StringBuilder sb = new StringBuilder();

        // Add exception type and message
        String exceptionType = throwable.getClass().getSimpleName();
        String exceptionMsg = throwable.getMessage();
        sb.append(exceptionType);
        if (exceptionMsg != null && !exceptionMsg.isEmpty()) {
            sb.append(": ").append(exceptionMsg);
        }

        // Add HTTP status code (if available)
        if (response != null) {
            sb.append(" [HTTP ").append(response.code());
            String responseMessage = response.message();
            if (responseMessage != null && !responseMessage.isEmpty()) {
                sb.append(" ").append(responseMessage);
            }
            sb.append("]");

            // Add URL information
            if (response.request() != null && response.request().url() != null) {
                sb.append(" [URL: ").append(response.request().url()).append("]");
            }
        }

        return sb.toString();
    }
}
