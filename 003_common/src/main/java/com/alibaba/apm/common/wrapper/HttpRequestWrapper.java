package com.alibaba.apm.common.wrapper;

import java.util.List;
import java.util.Map;

/**
 * An HTTP request as the tracer and the scenario rules read it, whichever servlet API it came
 * from.
 */
public interface HttpRequestWrapper {

    String getRemoteIp();

    void setRemoteIp(String remoteIp);

    String getUrl();

    void setUrl(String url);

    String getUri();

    void setUri(String uri);

    String getQueryString();

    void setQueryString(String queryString);

    void setHeaders(Map<String, String> headers);

    Map<String, String> getHeaders();

    String getHeader(String name);

    void setCookies(Map<String, String> cookies);

    Map<String, String> getCookies();

    String getCookie(String key);

    void setParameterMap(Map<String, List<String>> parameterMap);

    Map<String, List<String>> getParameterMap();

    String getParameter(String paramName);

    String getMethod();

    void setMethod(String method);

    void setHttpServletRequest(Object httpServletRequest);

    /**
     * The {name} parts of pattern matched against the request's URI.
     */
    Map<String, String> extractUriTemplateVariables(String pattern);

    String extractUriTemplateVariable(String pattern, String key);
}
