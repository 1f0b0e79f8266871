/*
 * Reply naming the conversation and whether it was interrupted; interrupted is a Boolean, so it
 * may be null.
 */
package com.taobao.agent.light.sdk.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class InterruptConversationResponse {

    private String conversationId;

    private Boolean interrupted;
}
