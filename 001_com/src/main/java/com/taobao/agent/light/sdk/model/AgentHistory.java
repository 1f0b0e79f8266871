/*
 * Serializable holder for one conversation turn, built field by field through the Lombok builder
 * or copied from a message by of.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class AgentHistory implements Serializable {
    private static final long serialVersionUID = 6004762155691161665L;

    private AgentMsgRole role;
    private String content;
    private String reasoningContent;
    private List<ToolCall> toolCalls;
    private List<ToolCallResponse> toolCallResponses;

    /**
     * Takes each field unchanged from the message's getters; a null msg throws a
     * NullPointerException at the first getter call.
     */
    public static AgentHistory of(AgentMessage msg) {
        return AgentHistory.builder()
                .role(msg.getRole())
                .content(msg.getContent())
                .reasoningContent(msg.getReasoningContent())
                .toolCallResponses(msg.getToolCallResponses())
                .toolCalls(msg.getToolCalls())
                .build();
    }
}
