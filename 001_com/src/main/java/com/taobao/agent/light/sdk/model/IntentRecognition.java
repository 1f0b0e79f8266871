/*
 * Serializable holder of one recognised intent as text, with Lombok accessors, both constructors
 * and a builder.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 意图识别结果
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class IntentRecognition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String intent;
}
