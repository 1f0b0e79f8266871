/*
 * Servlet filter for the jakarta namespace that wraps each HTTP request in an EagleEye trace. For
 * HTTP requests, it first answers the configured health-check URI with 200 "OK" when that check is
 * enabled. It then applies request charsets, builds an EagleEyeHttpRequest, starts the trace and
 * runs the rest of the chain, ending the trace in a finally block with the response status.
 * Non-HTTP requests pass straight through untraced. init reads the useLocalIp and requestCharset
 * parameters; requestCharset is static, so the last filter instance to initialize sets it for
 * every instance.
 */
package com.taobao.eagleeye.jakarta;

import com.alibaba.apm.common.wrapper.EagleEyeHttpResponse;
import com.alibaba.apm.common.wrapper.jakarta.EagleEyeHttpRequest;
import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.EagleEyeConfig;
import com.taobao.eagleeye.EagleEyeCoreUtils;
import com.taobao.eagleeye.EagleEyeRequestTracer;
import com.taobao.eagleeye.EagleEyeRequestTracer4Jakarta;
import com.taobao.eagleeye.HttpContextDataExposer;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class EagleEyeFilter implements Filter {

    private static final String USE_LOCAL_IP = "useLocalIp";
    private static final String REQUEST_CHARSET = "requestCharset";
    /**
     * When true, the client IP is left null in the converted request instead of being taken from
     * getRemoteAddress.
     */
    private boolean useLocalIp                  = false;
    static String requestCharset              = null;

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
                                                                                             ServletException {
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            HttpServletRequest httpRequest  = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // A matching health-check request returns before any trace starts and without calling
            // the chain; if the check itself throws, the error is logged and the request continues
            // as a normal traced request.
            if (EagleEyeConfig.isHealthCheckEnable){
                try{
                    if (EagleEyeConfig.edasHealthCheckURI.equals(httpRequest.getRequestURI())) {
                        httpResponse.setStatus(200);
                        httpResponse.getWriter().write("OK");
                        return;
                    }
                }catch (Throwable e){
                    EagleEye.selfLog("[ERROR] parse EDAS health check URI error", e);
                }
            }
            if (httpRequest != null) {
                // Both charsets are applied in turn, so when both are set the EagleEyeConfig
                // value, applied second, wins; this has to happen before the chain reads any
                // parameters, or the servlet container ignores the encoding.
                if (requestCharset != null) {
                    try {
                        httpRequest.setCharacterEncoding(requestCharset);
                    } catch (UnsupportedEncodingException e) {
                        EagleEye.selfLog("[WARN] Fail to set charset(" + requestCharset + ") in filter.", e);
                    }
                }
                if (EagleEyeConfig.filterRequestCharset != null) {
                    try {
                        httpRequest.setCharacterEncoding(EagleEyeConfig.filterRequestCharset);
                    } catch (UnsupportedEncodingException e) {
                        EagleEye.selfLog("[WARN] Fail to set charset(" + EagleEyeConfig.filterRequestCharset + ") in filter.", e);
                    }
                }
            }
            EagleEyeHttpRequest eagleEyeHttpRequest = this.convertHttpRequest(httpRequest);
            EagleEyeRequestTracer4Jakarta.startTrace(eagleEyeHttpRequest, false);
            try {
                chain.doFilter(httpRequest, httpResponse);
            } finally {
                // Ending the trace in finally keeps start and end paired even when the chain
                // throws.
                EagleEyeRequestTracer.endTrace(this.convertHttpResponse(httpResponse));
            }
            return;
        }
        // Just pass-through if not HTTP request
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String uselocal = filterConfig.getInitParameter(USE_LOCAL_IP);
        // Only the exact string "true" enables local-IP mode; any other value leaves the field
        // unchanged.
        if (uselocal != null && "true".equals(uselocal)) {
            useLocalIp = true;
        }
        String charset = filterConfig.getInitParameter(REQUEST_CHARSET);
        // A blank or missing parameter leaves requestCharset as it was, including a value set by
        // another instance.
        if (!EagleEyeCoreUtils.isBlank(charset)) {
            requestCharset = charset;
        }
        EagleEye.selfLog("[INFO] " + this.getClass().getSimpleName() + " initialized successfully, useLocalIp="
                         + useLocalIp+ ", requestCharset=" + requestCharset);
    }

    private EagleEyeHttpRequest convertHttpRequest(HttpServletRequest httpRequest) {
        try {
            String ip = null;
            if (!useLocalIp) {
                ip = EagleEyeRequestTracer4Jakarta.getRemoteAddress(httpRequest);
            }
            // getRequestURL gives the full URL with scheme and host; the URI path is the fallback
            // if it returns null.
            StringBuffer sb = httpRequest.getRequestURL();
            String url;
            if (sb != null) {
                url = sb.toString();
            } else {
                url = httpRequest.getRequestURI();
            }
            EagleEyeHttpRequest eagleEyeHttpRequest = new EagleEyeHttpRequest(ip, url, httpRequest.getQueryString(),
                                                                             httpRequest);
            eagleEyeHttpRequest.setHttpServletRequest(httpRequest);
            return eagleEyeHttpRequest;
        } catch (Throwable e) {
            EagleEye.selfLog("[ERROR] fail to startTrace from EagleEyeFilter", e);
            return new EagleEyeHttpRequest();
        }
    }

    private EagleEyeHttpResponse convertHttpResponse(HttpServletResponse httpResponse) {
        EagleEyeHttpResponse eagleEyeHttpResponse = new EagleEyeHttpResponse();
        // The status code is read through the data exposer selected for this particular response.
        HttpContextDataExposer exposer = EagleEyeRequestTracer4Jakarta.getDataExposer(httpResponse);
        eagleEyeHttpResponse.setStatusCode(exposer.getStatusCode(httpResponse));
        return eagleEyeHttpResponse;
    }
}
