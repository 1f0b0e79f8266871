/*
 * Chat roles for a message; Jackson writes each one as its lowercase value string.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum AgentMsgRole {
    USER("user"),
    TOOL("tool"),
    SYSTEM("system"),
    ASSISTANT("assistant");

    private final String value;

    @JsonValue
    public String getValue() {
        return this.value;
    }

    /**
     * The match is exact, so "User" or null returns empty rather than USER.
     */
    public static Optional<AgentMsgRole> of(String value) {
        for (AgentMsgRole type : values()) {
            if (type.getValue().equals(value)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
