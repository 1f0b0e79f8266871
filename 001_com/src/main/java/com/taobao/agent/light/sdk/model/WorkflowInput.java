/*
 * Request body naming a workflow and its inputs by name; stream returns true, so the reply is read
 * as a server-sent event stream.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工作流输入
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class WorkflowInput implements BaseRequest {

    @JsonIgnore
    private String apiKey;

    private String workflowCode;

    private Map<String, Object> inputs;

    @Override
    public boolean stream() {
        return true;
    }
}
