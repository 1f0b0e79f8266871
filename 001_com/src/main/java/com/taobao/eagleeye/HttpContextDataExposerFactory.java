package com.taobao.eagleeye;

import javax.servlet.http.HttpServletResponse;

/**
 * Picks the exposer that suits the container's javax responses: their status where the servlet
 * API has getStatus (3.0 and later), else an unknown status.
 */
public final class HttpContextDataExposerFactory {

    private static final HttpContextDataExposer STATUS = response -> String.valueOf(((HttpServletResponse) response).getStatus());

    private static final HttpContextDataExposer UNKNOWN = response -> null;

    private HttpContextDataExposerFactory() {
    }

    public static HttpContextDataExposer createDataExposer(HttpServletResponse response) {
        try {
            response.getClass().getMethod("getStatus");
            return STATUS;
        } catch (NoSuchMethodException e) {
            return UNKNOWN;
        }
    }
}
