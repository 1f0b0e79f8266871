/*
 * Gives tracing code one view of an HTTP request, backed either by maps the caller fills in or by
 * a servlet request. Each header, cookie or parameter lookup reads the explicit map when it is
 * set. It falls back to the servlet request only when that map is null. The URI can also be
 * matched against an Ant-style template to pull out path variables, and the result is cached for
 * the most recent pattern.
 */
package com.alibaba.apm.common.wrapper;

import com.alibaba.apm.common.scenario.util.AntPathMatcher;
import com.alibaba.apm.common.scenario.util.PathMatcher;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * httpRequest 抽象类 wrap HttpServletRequest
 *
 */
public class EagleEyeHttpRequest implements HttpRequestWrapper {

    /**
     * 请求IP地址
     */
    private String remoteIp;
    /**
     * 请求URL：http://www.example.com/b/c.htm?a=a1&b=b1&c=c1
     */
    private String url;
    /**
     * URI：/b/c.htm，无域名、无?queryString
     */
    private String uri;
    /**
     * queryString: a=a1&b=b1&c=c1
     */
    private String queryString;
    /**
     * method: GET、PUT、POST等
     */
    private String method;
    /**
     * 请求头
     */
    private Map<String, String> headers;
    /**
     * 请求Cookie
     */
    private Map<String, String> cookies;
    /**
     * 请求请求参数（QueryString、Body中参数）
     */
    private Map<String, List<String>> parameterMap;
    /**
     * 路由解析器
     */
    private PathMatcher pathMatcher;
    /**
     * uriTemplate和变量对应
     * 例：/a/{id}/c   ==>  /a/b/c： {id=b}
     */
    private Map<String, String> uriTemplateVariables;

    /**
     * The pattern whose match result uriTemplateVariables holds; it starts null, so a first call
     * with a null pattern returns the constructor's empty map without matching.
     */
    private String uriTemplatePattern;

    /**
     * Fallback source for headers, cookies and parameters when their maps are null; the URL, URI,
     * method and remote IP never come from it.
     */
    private HttpServletRequest httpServletRequest;

    public EagleEyeHttpRequest() {
        pathMatcher = new AntPathMatcher();
        uriTemplateVariables = new LinkedHashMap<String, String>();
    }

    public EagleEyeHttpRequest(String remoteIp, String url, String queryString, Map<String, String> headers, Map<String, List<String>> parameterMap, String uri) {
        this.remoteIp = remoteIp;
        this.url = url;
        this.queryString = queryString;
        this.headers = headers;
        this.parameterMap = parameterMap;
        this.uri = uri;
        this.pathMatcher = new AntPathMatcher();
        this.uriTemplateVariables = new LinkedHashMap<String, String>();
    }

    /**
     * Leaves uri null; setUri must be called before template extraction has a path to match.
     */
    public EagleEyeHttpRequest(String remoteIp, String url, String queryString, Map<String, String> headers, Map<String, List<String>> parameterMap) {
        this.remoteIp = remoteIp;
        this.url = url;
        this.queryString = queryString;
        this.headers = headers;
        this.parameterMap = parameterMap;
        this.pathMatcher = new AntPathMatcher();
        this.uriTemplateVariables = new LinkedHashMap<String, String>();
    }

    /**
     * Headers, cookies and parameters stay null here, so their lookups go to the servlet request.
     */
    public EagleEyeHttpRequest(String remoteIp, String url, String queryString, HttpServletRequest httpServletRequest) {
        this.remoteIp = remoteIp;
        this.url = url;
        this.queryString = queryString;
        this.httpServletRequest = httpServletRequest;
        this.pathMatcher = new AntPathMatcher();
        this.uriTemplateVariables = new LinkedHashMap<String, String>();
    }

    @Override
    public String getRemoteIp() {
        return remoteIp;
    }

    @Override
    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public void setUri(String uri) {
        // Changing the URI does not clear the cached template result, so a repeat call with the
        // same pattern still returns the variables found for the old URI.
        this.uri = uri;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getHeader(String name) {
        // A set map wins even when it lacks the name: the result is then null and the servlet
        // request is not consulted.
        if (headers != null) {
            return headers.get(name);
        }
        if (httpServletRequest != null) {
            return httpServletRequest.getHeader(name);
        }
        return null;
    }

    @Override
    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }

    @Override
    public Map<String, String> getCookies() {
        return cookies;
    }

    @Override
    public String getCookie(String key) {
        // A null or empty key returns null before either source is read.
        if (key == null || key.isEmpty()) {
            return null;
        }
        if (this.cookies != null) {
            return cookies.get(key);
        }
        if (httpServletRequest != null) {
            Cookie[] cookies = httpServletRequest.getCookies();
            // the servlet API returns null when the request carries no cookies
            if (cookies == null) {
                return null;
            }
            // Returns the value of the first cookie whose name matches exactly; later cookies with
            // the same name are ignored.
            for (Cookie one : cookies) {
                if (key.equals(one.getName())) {
                    return one.getValue();
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public void setParameterMap(Map<String, List<String>> parameterMap) {
        this.parameterMap = parameterMap;
    }

    @Override
    public Map<String, List<String>> getParameterMap() {
        return this.parameterMap;
    }

    @Override
    public String getParameter(String paramName) {
        if (parameterMap != null) {
            List<String> params = parameterMap.get(paramName);
            // Only the first of several values is returned; a missing or empty list gives null.
            return params == null || params.isEmpty() ? null : params.get(0);
        }
        if (httpServletRequest != null) {
            return httpServletRequest.getParameter(paramName);
        }
        return null;
    }

    @Override
    public String getMethod() {
        // Never read from the servlet request; it stays null unless setMethod is called.
        return method;
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setHttpServletRequest(Object httpServletRequest) {
        // Throws ClassCastException if the argument is not an HttpServletRequest.
        this.httpServletRequest = (HttpServletRequest) httpServletRequest;
    }

    public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    @Override
    public Map<String, String> extractUriTemplateVariables(String pattern) {
        // The result is cached for the last pattern asked for. Example: /a/{id}/c against /a/b/c
        // gives {id=b}; a later call with /x/{k} extracts again and gives an empty map, since it
        // does not match.
        if (!Objects.equals(pattern, uriTemplatePattern)) {
            this.uriTemplatePattern = pattern;
            this.uriTemplateVariables = new LinkedHashMap<String, String>();
            // A non-matching pattern leaves the fresh empty map in place, so the cache never holds
            // a previous pattern's variables.
            if (pathMatcher.match(pattern, this.uri)) {
                this.uriTemplateVariables = pathMatcher.extractUriTemplateVariables(pattern, this.uri);
            }
        }
        return this.uriTemplateVariables;
    }

    @Override
    public String extractUriTemplateVariable(String pattern, String key) {
        // Returns null when the pattern does not match or has no variable with that key.
        return extractUriTemplateVariables(pattern).get(key);
    }
}
