package com.taobao.agent.light.sdk.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One streamed event as the service sends it: messages, or the hand-off to long polling.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class InnerAgentOutput {

    /**
     * {@link AgentOutputType#getValue()}
     */
    private String type;

    private String conversationId;

    private String messageId;

    @Builder.Default
    private List<AgentMessage> messages = new ArrayList<>();

    private LongPolling longPolling;

    public AgentOutput asOutput() {
        return new AgentOutput(conversationId, messageId, messages);
    }

    /**
     * Where long polling goes on from.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LongPolling {
        private Integer offset;
    }
}
