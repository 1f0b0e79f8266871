package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 智能体输入
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class AgentInput implements BaseRequest {

    @JsonIgnore
    private String apiKey;

    /**
     * 智能体编码
     */
    private String agentCode;

    private String conversationId;

    private String messageId;

    /**
     * 用户输入
     */
    private String content;

    /**
     * Sent as the X-Open-Id header, not in the body (OpenIdHeaderInterceptor).
     */
    private String openId;

    private String sellerOpenId;

    /**
     * Whether long polling aggregates the messages it returns.
     */
    private Boolean enableAggregation;

    @Override
    public boolean stream() {
        return true;
    }
}
