/*
 * Bridges an OkHttp server-sent-event stream for a workflow call into a Reactor FluxSink of
 * WorkflowOutput. onEvent dispatches each event by name. Each message is parsed and emitted as is,
 * error events fail the sink with the server's code and message, and done markers are ignored.
 * There is no long-polling hand-off, so onClosed always completes the sink and onFailure always
 * fails it. Both always end the tagged span, clear the EagleEye RPC context and cancel the event
 * source.
 */
package com.taobao.agent.light.sdk.client;

import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.agent.light.sdk.common.Result;
import com.taobao.agent.light.sdk.common.SdkErrorCode;
import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.common.SseEventType;
import com.taobao.agent.light.sdk.common.Status;
import com.taobao.agent.light.sdk.model.WorkflowInput;
import com.taobao.agent.light.sdk.model.WorkflowOutput;
import com.taobao.agent.light.sdk.trace.TaoAgentSpan;
import com.taobao.agent.light.sdk.util.JsonUtils;
import com.taobao.agent.light.sdk.util.MixUtils;
import com.taobao.agent.light.sdk.util.ResponseUtils;
import com.taobao.eagleeye.EagleEye;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import reactor.core.publisher.FluxSink;

@Slf4j
@RequiredArgsConstructor
public class WorkflowStreamCallEventSourceListener extends EventSourceListener {

    private final WorkflowInput input;

    /**
     * Downstream sink that receives each parsed workflow output, plus a terminal signal from
     * onClosed, from onFailure or from a failed event.
     */
    private final FluxSink<WorkflowOutput> sink;

    private final OpenTaoAgentClient client;

    @Override
    public void onEvent(@NotNull EventSource eventSource, @Nullable String id, @Nullable String event, @NotNull String data) {
        // The done check comes first, so a done marker in the data is never parsed as JSON. Blank
        // event names count as messages, and unknown names are only logged.
        if (SseEventType.DONE.equals(event) || Constants.DONE_DATA.equals(data)) {
            handleDone(data);
        } else if (MixUtils.isBlank(event) || SseEventType.MESSAGE.equals(event)) {
            handleMessage(data, eventSource);
        } else if (SseEventType.ERROR.equals(event)) {
            handleError(data);
        } else {
            log.warn("Unknown event, please upgrade sdk version: {}", event);
        }
    }

    private void handleDone(String data) {
        // Nothing to do here; completion is signalled from onClosed
    }

    private void handleMessage(String data, EventSource eventSource) {
        try {
            // Every parsed output is emitted without any type check; a parse failure becomes a
            // RESPONSE_ERROR carrying the raw data.
            WorkflowOutput output = JsonUtils.parseObject(data, WorkflowOutput.class);
            sink.next(output);
        } catch (Throwable th) {
            sink.error(new SdkException(Status.builder().statusCode(Constants.BAD_REQUEST_STATUS_CODE)
                .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                .errMsg("Failed handle sse message event: " + data).build(), th));
        }
    }

    private void handleError(String data) {
        try {
            // A payload that fails to parse, or parses to null, falls to the catch and yields a
            // generic RESPONSE_ERROR instead of the server's code.
            Result<?> res = JsonUtils.parseObject(data, Result.class);
            sink.error(new SdkException(Status.builder().statusCode(Constants.BAD_REQUEST_STATUS_CODE)
                .errCode(res.getErrCode())
                .errMsg(res.getErrMsg()).build()));
        } catch (Throwable th) {
            sink.error(new SdkException(Status.builder().statusCode(Constants.BAD_REQUEST_STATUS_CODE)
                .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                .errMsg("Failed to handle sse error event: " + data).build(), th));
        }
    }

    @Override
    public void onClosed(@NotNull EventSource eventSource) {
        try {
            // Cleanup in finally runs even if completing the sink throws.
            sink.complete();
        } finally {
            endSpan(eventSource, null, null);
            EagleEye.clearRpcContext();
            eventSource.cancel();
        }
    }

    @Override
    public void onFailure(@NotNull EventSource eventSource, @Nullable Throwable th, @Nullable Response response) {
        try {
            // ResponseUtils.parseSseFailure builds the SdkException from the throwable and
            // optional response; the span then records the same response and throwable.
            sink.error(ResponseUtils.parseSseFailure(th, response));
        } finally {
            endSpan(eventSource, response, th);
            EagleEye.clearRpcContext();
            eventSource.cancel();
        }
    }

    /**
     * Ends the TaoAgentSpan tagged on the request, and skips a request without one.
     */
    private void endSpan(EventSource eventSource, Response response, Throwable th) {
        TaoAgentSpan span = eventSource.request().tag(TaoAgentSpan.class);
        if (span != null) {
            span.endSpan(response, th);
        }
    }

}
