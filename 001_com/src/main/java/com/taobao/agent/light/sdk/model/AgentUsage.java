/*
 * Token counts of one agent call, with Lombok accessors, constructors and builder.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * token消耗记录
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class AgentUsage implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long inputTokens;

    private Long outputTokens;

    private Long totalTokens;

    /**
     * Gives zero counts, where the no-argument constructor leaves all three null.
     */
    public static AgentUsage empty() {
        return new AgentUsage(0L, 0L, 0L);
    }
}
