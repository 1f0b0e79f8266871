/*
 * Shared constants for the SDK's HTTP calls: the JSON media type, header names,
 * environment-derived endpoints and key, and Jackson type tokens for decoding Result-wrapped
 * responses. The environment-backed fields are read once, when the interface is first initialized,
 * so later changes to the process environment are not seen.
 */
package com.taobao.agent.light.sdk.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.taobao.agent.light.sdk.model.CreateConversationResponse;
import com.taobao.agent.light.sdk.model.InterruptConversationResponse;
import com.taobao.agent.light.sdk.model.LongPollingResponse;

import okhttp3.MediaType;

public interface Constants {

    MediaType APPLICATION_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * BASE_URL and OPEN_BASE_URL both read this same variable, and each falls back to its own
     * default only when the variable is unset.
     */
    String BASE_URL_ENV = "TAO_AGENT_BASE_URL";
    String BASE_URL = System.getenv().getOrDefault(BASE_URL_ENV, "https://svc-main.example");
    String OPEN_BASE_URL = System.getenv().getOrDefault(BASE_URL_ENV, "https://open-tao-agent-runtime.taobao.com");
    String API_KEY_ENV = "TAO_AGENT_API_KEY";
    /**
     * Null when the variable is not set, since get has no default here.
     */
    String API_KEY = System.getenv().get(API_KEY_ENV);

    String DONE_DATA = "[DONE]";
    String X_REAL_IP = "X-Real-IP";
    String AUTHORIZATION = "Authorization";
    String DAILY_DOMAIN = "svc-daily.example";
    String PREPUB_DOMAIN = "svc-pre.example";
    String ONLINE_DOMAIN = "svc-online.example";

    String X_BIZ_INFO = "x-biz-info";
    String EAGLEEYE_RPC_CONTEXT = "EAGLEEYE_RPC_CONTEXT";
    String DPATH_ENV = "dpath_env";
    String SDK_VERSION = "Sdk-Version";
    String VERSION = "1.0.0-SNAPSHOT";
    String EAGLE_EYE_TRACE_ID = "EagleEye-TraceId";
    int UNKNOWN_STATUS_CODE = -1;
    int BAD_REQUEST_STATUS_CODE = 400;
    String OPEN_TAO_AGENT_CLIENT = "open-tao-agent-client";

    /**
     * Anonymous subclasses keep the full generic type, so Jackson can decode the data field as the
     * concrete response class instead of a map.
     */
    TypeReference<Result<CreateConversationResponse>> CREATE_CONVERSATION_RESPONSE_RESULT = new TypeReference<Result<CreateConversationResponse>>() {
    };
    TypeReference<Result<InterruptConversationResponse>> INTERRUPT_CONVERSATION_RESPONSE_RESULT = new TypeReference<Result<InterruptConversationResponse>>() {
    };
    TypeReference<Result<LongPollingResponse>> LONG_POLLING_RESPONSE_RESULT = new TypeReference<Result<LongPollingResponse>>() {
    };
}
