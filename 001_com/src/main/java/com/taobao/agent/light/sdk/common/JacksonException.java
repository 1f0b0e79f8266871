package com.taobao.agent.light.sdk.common;

/**
 * A JSON read or write failure, unchecked.
 */
public class JacksonException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JacksonException(Exception cause) {
        super(cause);
    }
}
