/*
 * The four kinds of content an AgentMessage can carry. Jackson writes each constant as its value
 * string, and of maps such a string back.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum AgentMessageType {
    LLM_MESSAGE("llmMessage", "LLM 回复"),
    INTENT_RECOGNITION("intentRecognition", "意图识别结果"),
    SELF_PLAN_RECALL_TOOLS("selfPlanRecallTools", "Self Plan 工具召回结果"),
    SELF_PLAN_EXECUTION("selfPlanExecution", "Self Plan 执行计划")
    ;

    private final String value;

    private final String desc;

    @JsonValue
    public String getValue() {
        return this.value;
    }

    /**
     * A linear scan with an exact, case-sensitive match; null or an unknown string yields empty
     * instead of an exception, because equals is called on the constant's value.
     */
    public static Optional<AgentMessageType> of(String value) {
        for (AgentMessageType type : values()) {
            if (type.getValue().equals(value)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
