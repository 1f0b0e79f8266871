/*
 * An agent message record with final fields, read by Jackson through the annotated constructor and
 * also made through a Lombok builder that calls the same constructor. The constructor rejects a
 * blank id or a null type. It turns null content, reasoning content and finish reason into empty
 * strings, a null usage into AgentUsage.empty(), and null metadata or lists into empty copies.
 * Metadata is the one part changed after construction: get, getRequired and put all work on the
 * map copied in. finished and hasToolCall read finishReason and toolCalls to tell whether
 * generation ended and whether tools were requested.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.taobao.agent.light.sdk.util.Assert;
import com.taobao.agent.light.sdk.util.MixUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * 消息体
 */
@Getter
@EqualsAndHashCode
@ToString
public class AgentMessage implements Serializable {

    private static final long serialVersionUID = -7140171895229494273L;

    /**
     * 消息id
     */
    @NotBlank
    private final String id;

    /**
     * 消息类型 {@link AgentMessageType}
     * @see AgentMessageType
     */
    @NotNull
    private final String type;

    /**
     * token消耗记录
     */
    private final AgentUsage usage;

    /**
     * 消息执行耗时
     */
    private final Long rt;

    /**
     * 首token响应时长
     */
    private final Long ttft;

    /**
     * 消息生成的结束原因, 为空表示未结束
     *
     * @see AgentMessage#finished()
     * @see AgentMessage#hasToolCall()
     */
    private final String finishReason;

    /**
     * 拓展信息
     */
    private final Map<String, String> metadata;

    ///////////////////////LLM消息/////////////////////
    /** @see AgentMsgRole **/
    private final AgentMsgRole role;

    /**
     * 推理内容
     */
    private final String reasoningContent;

    /**
     * 消息响应内容
     */
    private final String content;


    /**
     * 内容首字响应时长
     */
    private final Long contentTtft;

    /**
     * 工具调用列表
     */
    private final List<ToolCall> toolCalls;

    /**
     * 工具调用结果
     */
    private final List<ToolCallResponse> toolCallResponses;


    ////////////////////意图识别消息///////////////////////
    /**
     * 意图识别结果内容
     */
    private final IntentRecognition intentRecognition;

    //////////////////self plan recall tool//////////////
    /**
     * self plan recall tool结果
     */
    private final List<SelfPlanRecallTool> selfPlanRecallTools;

    //////////////////self plan execution//////////////
    /**
     * self plan execution结果
     */
    private final SelfPlanExecution selfPlanExecution;


    /**
     * Jackson, the builder and toBuilder all go through this constructor, so every instance gets
     * the checks and defaults below; toBuilder().build() runs them again and copies the
     * collections again.
     */
    @JsonCreator
    @Builder(toBuilder = true)
    public AgentMessage(
            @JsonProperty("id") String id,
            @JsonProperty("type") String type,
            @JsonProperty("role") AgentMsgRole role,
            @JsonProperty("reasoningContent") String reasoningContent,
            @JsonProperty("content") String content,
            @JsonProperty("toolCalls") List<ToolCall> toolCalls,
            @JsonProperty("toolCallResponses") List<ToolCallResponse> toolCallResponses,
            @JsonProperty("usage") AgentUsage usage,
            @JsonProperty("rt") Long rt,
            @JsonProperty("finishReason") String finishReason,
            @JsonProperty("metadata") Map<String, String> metadata,
            @JsonProperty("intentRecognition") IntentRecognition intentRecognition,
            @JsonProperty("selfPlanRecallTools") List<SelfPlanRecallTool> selfPlanRecallTools,
            @JsonProperty("selfPlanExecution") SelfPlanExecution selfPlanExecution,
            @JsonProperty("ttft") Long ttft,
            @JsonProperty("contentTtft") Long contentTtft
    ) {
        // A blank id fails fast with the supplied IllegalArgumentException; the value returned by
        // the assertion is the one stored.
        this.id = Assert.notBlank(id, () -> new IllegalArgumentException("id cannot be blank"));
        // The type is kept as a free String, so a value that no AgentMessageType matches is still
        // accepted here.
        this.type = Assert.notNull(type, () -> new IllegalArgumentException("type cannot be null"));
        this.role = role;
        // A missing usage is replaced with AgentUsage.empty() rather than stored as null.
        this.usage = usage == null ? AgentUsage.empty() : usage;
        this.rt = rt;
        this.content = content == null ? "" : content;
        this.reasoningContent = reasoningContent == null ? "" : reasoningContent;
        this.ttft = ttft;
        // The map is copied so that put on this message never changes the caller's map; a null map
        // becomes an empty one, so get and put work without a null check.
        this.metadata = metadata == null ? new HashMap<>() : new HashMap<>(metadata);
        // tool call
        this.toolCalls = toolCalls == null ? new ArrayList<>() : new ArrayList<>(toolCalls);
        this.toolCallResponses = toolCallResponses == null ? new ArrayList<>() : new ArrayList<>(toolCallResponses);
        // Null becomes an empty string; the field's own comment defines an empty reason as not
        // finished.
        this.finishReason = finishReason == null ? "" : finishReason;
        // Unlike the lists, intentRecognition and selfPlanExecution are stored as given and may be
        // null.
        this.intentRecognition = intentRecognition;
        this.selfPlanRecallTools = selfPlanRecallTools == null ? new ArrayList<>() : new ArrayList<>(selfPlanRecallTools);
        this.selfPlanExecution = selfPlanExecution;
        this.contentTtft = contentTtft;
    }

    /**
     * Returns null both when the key is absent and when it maps to null.
     */
    @Nullable
    public String get(String key) {
        return this.metadata.get(key);
    }

    /**
     * Use this when the entry must exist: a missing key throws IllegalArgumentException with the
     * key in the message.
     */
    @NotNull
    public String getRequired(String key) {
        String value = this.metadata.get(key);
        Assert.notNull(value, () -> new IllegalArgumentException("metadata does not have an entry for key [" + key + "]"));
        return value;
    }

    /**
     * This changes the message even though its fields are final, and it returns the previous value
     * or null. metadata takes part in equals and hashCode, so a put changes both.
     */
    public String put(String key, String value) {
        return this.metadata.put(key, value);
    }

    public boolean finished() {
        return !MixUtils.isEmpty(finishReason);
    }

    /**
     * Looks only at toolCalls, not at finishReason, so it can be true while the message is still
     * unfinished.
     */
    public boolean hasToolCall() {
        return !MixUtils.isEmpty(toolCalls);
    }

    public boolean hasToolCallResponse() {
        return !MixUtils.isEmpty(toolCallResponses);
    }
}
