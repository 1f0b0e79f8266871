/*
 * Bridges an OkHttp server-sent-event stream for an agent call into a Reactor FluxSink of
 * AgentOutput. onEvent routes each event by its event name and data. Message events are parsed and
 * either forwarded to the sink or, when their type marks long polling, turned into a follow-up
 * long-polling stream through the client, whose items, error and completion are relayed to the
 * same sink. After that hand-off the shared longPolling flag stops onClosed and onFailure from
 * completing or failing the sink themselves. Both terminal callbacks always end the tracing span
 * tagged on the request, clear the EagleEye RPC context and cancel the event source.
 */
package com.taobao.agent.light.sdk.client;

import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.agent.light.sdk.common.Result;
import com.taobao.agent.light.sdk.common.SdkErrorCode;
import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.common.SseEventType;
import com.taobao.agent.light.sdk.common.Status;
import com.taobao.agent.light.sdk.model.AgentInput;
import com.taobao.agent.light.sdk.model.AgentOutput;
import com.taobao.agent.light.sdk.model.AgentOutputType;
import com.taobao.agent.light.sdk.model.InnerAgentOutput;
import com.taobao.agent.light.sdk.model.LongPollingRequest;
import com.taobao.agent.light.sdk.trace.TaoAgentSpan;
import com.taobao.agent.light.sdk.util.EmptySubscriber;
import com.taobao.agent.light.sdk.util.JsonUtils;
import com.taobao.agent.light.sdk.util.MixUtils;
import com.taobao.agent.light.sdk.util.ResponseUtils;
import com.taobao.eagleeye.EagleEye;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import reactor.core.publisher.FluxSink;

/**
 * Lombok generates a constructor taking input, callback, sink and client in field order;
 * longPolling is left out because it is initialised at its declaration.
 */
@Slf4j
@RequiredArgsConstructor
public class StreamCallEventSourceListener extends EventSourceListener {

    /**
     * Set once a long-polling hand-off has begun. onClosed and onFailure read it to decide whether
     * to complete or fail the sink.
     */
    private final AtomicBoolean longPolling = new AtomicBoolean(false);

    /**
     * Request for the agent call. It supplies the identifiers written to the logs, and the apiKey
     * and enableAggregation reused for the long-polling request; the logging tolerates it being
     * null, but longPolling dereferences it.
     */
    private final AgentInput input;

    /**
     * Passed unchanged to client.streamLongPolling; this class never invokes it itself.
     */
    private final LongPollingCallback callback;

    /**
     * Downstream sink that receives converted message outputs, and a terminal signal from either
     * this listener or the long-polling flux.
     */
    private final FluxSink<AgentOutput> sink;

    /**
     * Used here only to open the long-polling stream.
     */
    private final OpenTaoAgentClient client;

    @Override
    public void onEvent(@NotNull EventSource eventSource, @Nullable String id, @Nullable String event, @NotNull String data) {
        // Debug logging is guarded and wrapped so that a failure while building or writing the log
        // line never stops the event from being dispatched below.
        if (log.isDebugEnabled()) {
            try {
                String agentCode = input != null ? input.getAgentCode() : "null";
                String conversationId = input != null ? input.getConversationId() : "null";
                String messageId = input != null ? input.getMessageId() : "null";
                log.debug("Received SSE event. agentCode={}, conversationId={}, messageId={}, eventType={}, eventId={}, dataLength={}",
                    agentCode, conversationId, messageId, event, id, data != null ? data.length() : 0);
            } catch (Exception e) {
                try {
                    log.debug("Failed to log SSE event", e);
                } catch (Exception ignored) {
                }
            }
        }
        // The done check runs first and matches on either the event name or the data, so a done
        // marker sent as an unnamed message is never parsed as JSON. A blank or missing event name
        // counts as a plain message. Other event names are only logged and dropped, leaving the
        // sink untouched.
        if (SseEventType.DONE.equals(event) || Constants.DONE_DATA.equals(data)) {
            handleDone(data);
        } else if (MixUtils.isBlank(event) || SseEventType.MESSAGE.equals(event)) {
            handleMessage(data, eventSource);
        } else if (SseEventType.ERROR.equals(event)) {
            handleError(data);
        } else {
            try {
                String agentCode = input != null ? input.getAgentCode() : "null";
                String conversationId = input != null ? input.getConversationId() : "null";
                String messageId = input != null ? input.getMessageId() : "null";
                log.warn("Unknown SSE event type. agentCode={}, conversationId={}, messageId={}, eventType={}, please upgrade sdk version",
                    agentCode, conversationId, messageId, event);
            } catch (Exception e) {
                try {
                    log.warn("Unknown SSE event type: {}", event, e);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Ignores the done marker; the sink is completed from onClosed when the connection ends, or by
     * the long-polling flux after a hand-off.
     */
    private void handleDone(String data) {
        // Nothing to do here; completion is signalled from onClosed
    }

    private void handleMessage(String data, EventSource eventSource) {
        try {
            // Any failure in parsing or handling is caught below and becomes a RESPONSE_ERROR on
            // the sink with the raw data in its message. This includes a null parse result, which
            // makes getType throw.
            InnerAgentOutput output = JsonUtils.parseObject(data, InnerAgentOutput.class);
            if (AgentOutputType.LONG_POLLING.getValue().equals(output.getType())) {
                try {
                    // The SSE request's span is ended before the hand-off so it does not cover the
                    // long-polling phase. The RPC context is cleared in finally even if building
                    // or subscribing the long-polling request fails.
                    endSpan(eventSource, null, null);
                    longPolling(output);
                } finally {
                    EagleEye.clearRpcContext();
                }
            } else if (AgentOutputType.MESSAGE.getValue().equals(output.getType())) {
                // Message outputs are converted to the public AgentOutput type before emission;
                // outputs of any other type are logged and skipped.
                sink.next(output.asOutput());
            } else {
                try {
                    log.warn("Unknown agent output type {}, please upgrade sdk version",
                        output != null ? output.getType() : "null");
                } catch (Exception e) {
                    try {
                        log.debug("Failed to log unknown output type", e);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Throwable th) {
            sink.error(new SdkException(Status.builder().statusCode(Constants.BAD_REQUEST_STATUS_CODE)
                .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                .errMsg("Failed handle sse message event: " + data).build(), th));
        }
    }

    private void handleError(String data) {
        try {
            // The server's error payload is parsed as a Result, whose errCode and errMsg become
            // the SdkException status, always with the bad-request status code.
            Result<?> res = JsonUtils.parseObject(data, Result.class);
            try {
                String agentCode = input != null ? input.getAgentCode() : "null";
                String conversationId = input != null ? input.getConversationId() : "null";
                String messageId = input != null ? input.getMessageId() : "null";
                log.error("Received SSE error event from server. agentCode={}, conversationId={}, messageId={}, errCode={}, errMsg={}, errorData={}",
                    agentCode, conversationId, messageId,
                    res != null ? res.getErrCode() : "null",
                    res != null ? res.getErrMsg() : "null", data);
            } catch (Exception e) {
                try {
                    log.error("Failed to log SSE error event", e);
                } catch (Exception ignored) {
                }
            }
            // If the parse yields null, res.getErrCode throws, and the catch below emits a generic
            // RESPONSE_ERROR instead.
            SdkException exception = new SdkException(Status.builder().statusCode(Constants.BAD_REQUEST_STATUS_CODE)
                .errCode(res.getErrCode())
                .errMsg(res.getErrMsg()).build());
            sink.error(exception);
        } catch (Throwable th) {
            try {
                String agentCode = input != null ? input.getAgentCode() : "null";
                String conversationId = input != null ? input.getConversationId() : "null";
                String messageId = input != null ? input.getMessageId() : "null";
                log.error("Failed to parse SSE error event. agentCode={}, conversationId={}, messageId={}, errorData={}",
                    agentCode, conversationId, messageId, data, th);
            } catch (Exception e) {
                try {
                    log.error("Failed to log parse error", e);
                } catch (Exception ignored) {
                }
            }
            sink.error(new SdkException(Status.builder().statusCode(Constants.BAD_REQUEST_STATUS_CODE)
                .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                .errMsg("Failed to handle sse error event: " + data).build(), th));
        }
    }

    /**
     * The flag is set before the request is built or subscribed. So even if this method throws,
     * the later onClosed will not complete the sink; the catch in handleMessage fails it instead.
     */
    private void longPolling(InnerAgentOutput output) {
        longPolling.set(true);
        // The request resumes the same conversation: messageId, conversationId and offset come
        // from the server's long-polling output, while apiKey and enableAggregation come from the
        // original input.
        LongPollingRequest request = LongPollingRequest.builder()
            .apiKey(input.getApiKey())
            .messageId(output.getMessageId())
            .conversationId(output.getConversationId())
            .offset(output.getLongPolling().getOffset())
            .enableAggregation(input.getEnableAggregation())
            .build();
        // The long-polling flux is subscribed with an empty subscriber, and its items, error and
        // completion reach the sink only through the doOn hooks, so it now owns the sink's
        // terminal signal. contextCapture is applied before subscribing.
        client.streamLongPolling(request, callback)
            .doOnNext(sink::next)
            .doOnError(sink::error)
            .doOnComplete(sink::complete)
            .contextCapture()
            .subscribe(EmptySubscriber.create());
    }

    @Override
    public void onClosed(@NotNull EventSource eventSource) {
        try {
            try {
                String agentCode = input != null ? input.getAgentCode() : "null";
                String conversationId = input != null ? input.getConversationId() : "null";
                String messageId = input != null ? input.getMessageId() : "null";
                log.info("SSE connection closed. agentCode={}, conversationId={}, messageId={}, longPolling={}",
                    agentCode, conversationId, messageId, longPolling.get());
            } catch (Exception e) {
                try {
                    log.debug("Failed to log connection closed", e);
                } catch (Exception ignored) {
                }
            }
            // Completes only when no hand-off occurred; otherwise completion must come from the
            // long-polling flux, which may still be emitting after this SSE connection has closed.
            if (!longPolling.get()) {
                sink.complete();
            }
        } finally {
            // Cleanup runs in finally, so the span, RPC context and connection are released even
            // if completing the sink throws. For a long-polling call the span was already ended in
            // handleMessage, and endSpan is called on it again here.
            endSpan(eventSource, null, null);
            EagleEye.clearRpcContext();
            eventSource.cancel();
        }
    }

    @Override
    public void onFailure(@NotNull EventSource eventSource, @Nullable Throwable th, @Nullable Response response) {
        try {
            try {
                String requestUrl = "unknown";
                try {
                    // The URL lookup is guarded on its own, so a failure there leaves requestUrl
                    // as unknown without skipping the rest of the log line.
                    if (eventSource != null && eventSource.request() != null && eventSource.request().url() != null) {
                        requestUrl = eventSource.request().url().toString();
                    }
                } catch (Exception ignored) {
                }
                // -1 stands for the absence of an HTTP response, as when the failure comes only
                // from a throwable.
                int responseCode = response != null ? response.code() : -1;
                String responseMessage = response != null ? response.message() : null;
                String exceptionType = th != null ? th.getClass().getSimpleName() : "null";
                String exceptionMsg = th != null ? th.getMessage() : "null";
                String agentCode = input != null ? input.getAgentCode() : "null";
                String conversationId = input != null ? input.getConversationId() : "null";
                String messageId = input != null ? input.getMessageId() : "null";
                log.error("SSE connection failed. agentCode={}, conversationId={}, messageId={}, requestUrl={}, responseCode={}, responseMessage={}, exceptionType={}, exceptionMsg={}",
                    agentCode, conversationId, messageId, requestUrl, responseCode, responseMessage,
                    exceptionType, exceptionMsg, th);
            } catch (Exception e) {
                try {
                    log.error("Failed to log connection failure details", e);
                } catch (Exception ignored) {
                }
            }
            // Turns the throwable and optional response into an SdkException. This runs outside
            // the logging try, so it happens whether or not the logging succeeded.
            SdkException exception = ResponseUtils.parseSseFailure(th, response);
            try {
                String agentCode = input != null ? input.getAgentCode() : "null";
                String conversationId = input != null ? input.getConversationId() : "null";
                String messageId = input != null ? input.getMessageId() : "null";
                log.error("Parsed SSE failure error. agentCode={}, conversationId={}, messageId={}, errCode={}, errMsg={}",
                    agentCode, conversationId, messageId,
                    exception != null ? exception.getErrCode() : "null",
                    exception != null ? exception.getErrMsg() : "null");
            } catch (Exception e) {
                try {
                    log.error("Failed to log parsed error", e);
                } catch (Exception ignored) {
                }
            }
            // After a hand-off, the long-polling flux owns the sink.
            if (!longPolling.get()) {
                sink.error(exception);
            }
        } finally {
            // Unlike onClosed, the span is ended with the response and throwable so that it
            // records the failure.
            endSpan(eventSource, response, th);
            EagleEye.clearRpcContext();
            eventSource.cancel();
        }
    }

    /**
     * Ends the span stored as a TaoAgentSpan tag on the request; a request without that tag is
     * skipped.
     */
    private void endSpan(EventSource eventSource, Response response, Throwable th) {
        TaoAgentSpan span = eventSource.request().tag(TaoAgentSpan.class);
        if (span != null) {
            span.endSpan(response, th);
        }
    }

}
