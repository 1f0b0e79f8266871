/*
 * Request body naming the agent code; @JsonIgnore keeps the api key out of the JSON body.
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
public class CreateConversationRequest implements BaseRequest {

    @JsonIgnore
    private String apiKey;

    private String agentCode;
}
