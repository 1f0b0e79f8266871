/*
 * Lombok supplies getters, setters, equals, hashCode, both constructors and a builder; toBuilder
 * starts a new builder from an existing result's fields. The type of data is chosen by the caller.
 */
package com.taobao.agent.light.sdk.common;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The reply body of the agent service: {"success":true,"data":...} or
 * {"success":false,"errCode":"...","errMsg":"..."}.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;

    private String errCode;

    private String errMsg;

    private T data;
}
