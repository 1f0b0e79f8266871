/*
 * Adapts jakarta servlet requests and responses to the shared EagleEyeRequestTracer. Remote
 * addresses and trace starts are delegated to it. Every response gets the same status reader.
 */
package com.taobao.eagleeye;

import com.alibaba.apm.common.wrapper.jakarta.EagleEyeHttpRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The jakarta-servlet side of EagleEyeRequestTracer; tracing itself runs there on the request
 * wrapper. Traces are ended through EagleEyeRequestTracer.
 */
public final class EagleEyeRequestTracer4Jakarta {

    /**
     * No getStatus check by reflection, unlike the javax factory: the method is called directly on
     * every jakarta response.
     */
    private static final HttpContextDataExposer STATUS = response -> String.valueOf(((HttpServletResponse) response).getStatus());

    private EagleEyeRequestTracer4Jakarta() {
    }

    public static String getRemoteAddress(HttpServletRequest request) {
        // Passes the header lookup as a function, so the shared tracer needs no servlet type.
        return EagleEyeRequestTracer.getRemoteAddress(request::getHeader, request.getRemoteAddr());
    }

    public static void startTrace(EagleEyeHttpRequest request, boolean ignoreCurrentThreadLocal) {
        EagleEyeRequestTracer.startTrace(request, ignoreCurrentThreadLocal);
    }

    public static HttpContextDataExposer getDataExposer(HttpServletResponse response) {
        // The response argument is not inspected.
        return STATUS;
    }
}
