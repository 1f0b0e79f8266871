package com.taobao.eagleeye;

/**
 * Reads what the tracer needs from an HTTP response of whichever servlet API the container has.
 */
public interface HttpContextDataExposer {

    /**
     * The status code as text ("200"), or null when the response cannot tell.
     */
    String getStatusCode(Object response);
}
