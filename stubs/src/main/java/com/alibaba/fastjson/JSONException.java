package com.alibaba.fastjson;

/**
 * STAND-IN: the unchecked error of the JSON stand-in.
 */
public class JSONException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause);
    }
}
