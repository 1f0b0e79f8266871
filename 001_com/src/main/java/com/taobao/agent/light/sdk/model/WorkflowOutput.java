/*
 * Holds the outputs of one named node, keyed by output name, together with the workflow code;
 * Lombok adds accessors and a builder.
 */
package com.taobao.agent.light.sdk.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The output of one workflow node.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class WorkflowOutput {

    private String workflowCode;

    private String nodeName;

    private Map<String, Object> outputs;
}
