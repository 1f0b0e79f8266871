/*
 * Request body for fetching a conversation's messages from an offset, optionally aggregated; it is
 * not a stream, and the api key stays out of the JSON.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class LongPollingRequest implements BaseRequest {

    @JsonIgnore
    private String apiKey;

    private String conversationId;

    private String messageId;

    /**
     * 本次拉取的起始偏移
     */
    private Integer offset;

    private Boolean enableAggregation;
}
