/*
 * The mutable result of an agent call: the conversation id, the id of the request message, and the
 * ordered list of messages produced. The builder starts with an empty list unless one is given.
 * The helper methods return null instead of throwing when there are no messages, and toString
 * writes the object as JSON.
 */
package com.taobao.agent.light.sdk.model;

import com.taobao.agent.light.sdk.util.JsonUtils;
import com.taobao.agent.light.sdk.util.MixUtils;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 智能体输出
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class AgentOutput {

    /**
     * 对话id
     */
    @NotBlank
    private String conversationId;

    /**
     * 请求的消息id
     */
    @NotBlank
    private String messageId;

    /**
     * 响应的消息体
     */
    @Builder.Default
    private List<AgentMessage> messages = new ArrayList<>();

    public AgentMessage firstMessage() {
        return MixUtils.isEmpty(this.messages) ? null : this.messages.get(0);
    }

    public AgentMessage lastMessage() {
        // With three messages, size() - 1 is 2, so the method returns the last element in the
        // list.
        return MixUtils.isEmpty(this.messages) ? null : this.messages.get(this.messages.size() - 1);
    }

    public boolean hasMessage() {
        return !MixUtils.isEmpty(this.messages);
    }

    /**
     * Overrides the Lombok toString so the whole object, with every message, is written as JSON
     * through JsonUtils.
     */
    @Override
    public String toString() {
        return JsonUtils.toString(this);
    }
}
