/*
 * Describes a tool recalled for self-planning: its type, async flag, schema and name, plus a
 * string metadata map whose well-known keys are the constants declared here. Callers read optional
 * entries with get and mandatory ones with getRequired. isWrapped reports whether the wrapperCode
 * key is present.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.taobao.agent.light.sdk.util.Assert;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class SelfPlanRecallTool implements Serializable {

    public static final String ACTION_CODE = "actionCode";
    public static final String ACTION_VERSION = "actionVersion";
    public static final String ACTION_RELATION_ID = "actionRelationId";

    public static final String WRAPPER_CODE = "wrapperCode";
    public static final String WRAPPER_INSTANCE_ID = "wrapperInstanceId";
    public static final String WRAPPER_TOOL_NAME = "wrapperToolName";

    public static final String TOOL_ID = "toolId";
    public static final String TOOL_CODE = "toolCode";
    public static final String TOOL_VERSION = "toolVersion";
    public static final String TOOL_NAME = "toolName";

    public static final String AGENT_CODE = "agentCode";
    public static final String AGENT_VERSION = "agentVersion";
    public static final String AGENT_NAME = "agentName";

    private static final long serialVersionUID = -9195693573003662129L;

    @NotBlank
    private String type;

    @NotNull
    private Boolean async;

    @NotBlank
    private String schema;

    @NotBlank
    private String name;

    @NotNull
    private Map<String, String> metadata = new HashMap<>();

    /**
     * Returns null when the key is absent and also when the key is mapped to null.
     */
    @Nullable
    public String get(String key) {
        return metadata.get(key);
    }

    @NotNull
    public String getRequired(String key) {
        // A key mapped to null counts as missing here, because only the value is checked.
        String value = metadata.get(key);
        // The exception message names the key, for example "metadata does not have an entry for
        // key [toolId]".
        Assert.notNull(value, () -> new IllegalArgumentException("metadata does not have an entry for key [" + key + "]"));
        return value;
    }

    @JsonIgnore
    public boolean isWrapped() {
        return metadata.containsKey(WRAPPER_CODE);
    }
}
