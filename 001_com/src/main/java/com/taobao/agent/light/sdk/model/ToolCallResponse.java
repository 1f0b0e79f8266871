/*
 * The content returned for one tool call, matched to that call by id; Serializable, with Lombok
 * accessors, constructors and builder.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工具调用结果
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ToolCallResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id of the tool call answered.
     */
    private String id;

    private String content;
}
