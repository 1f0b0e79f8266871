package com.taobao.agent.light.sdk.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The type of one streamed agent output.
 */
@Getter
@AllArgsConstructor
public enum AgentOutputType {
    MESSAGE("message"),
    LONG_POLLING("longPolling");

    private final String value;
}
