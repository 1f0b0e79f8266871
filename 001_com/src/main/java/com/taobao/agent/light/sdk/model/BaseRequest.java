package com.taobao.agent.light.sdk.model;

/**
 * A request body the client sends. Its own api key, when not blank, is sent in place of the
 * client's.
 */
public interface BaseRequest {

    String getApiKey();

    /**
     * True for requests answered as a server-sent event stream.
     */
    default boolean stream() {
        return false;
    }
}
