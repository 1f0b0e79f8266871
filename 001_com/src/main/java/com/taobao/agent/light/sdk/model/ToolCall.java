/*
 * One tool invocation: its id, tool name and arguments as JSON text; a ToolCallResponse answers it
 * by carrying the same id.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工具调用
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ToolCall implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    /**
     * JSON text of the arguments
     */
    private String arguments;
}
