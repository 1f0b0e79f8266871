/*
 * Maps tool kinds to the numeric-string codes that Jackson serializes for them. The of method
 * resolves a code back to its constant.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

import lombok.Getter;

public enum ToolTypeEnum {

    TOOL("1", "工具"),
    SANDBOX("2", "沙箱"),
    AGENT("3", "Agent"),
    WORKFLOW("5", "Workflow As Tool"),
    IDEALAB_TOOL("6", "IdeaLAB 工具"),
    IDEAS("7", "IDEAs")
    ;

    private final String type;

    @Getter
    private final String desc;

    ToolTypeEnum(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    @JsonValue
    public String getType() {
        return type;
    }

    /**
     * "3" gives AGENT, but "03", " 3" or null give empty, because the match is exact string
     * equality.
     */
    public static Optional<ToolTypeEnum> of(String type) {
        for (ToolTypeEnum toolTypeEnum : ToolTypeEnum.values()) {
            if (toolTypeEnum.getType().equals(type)) {
                return Optional.of(toolTypeEnum);
            }
        }
        return Optional.empty();
    }
}
