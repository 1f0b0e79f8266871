/*
 * Holds one HTTP request's data for tracing code behind the HttpRequestWrapper interface. The data
 * comes either from values set by constructors and setters, or from a wrapped jakarta
 * HttpServletRequest that is read on demand. Header, cookie and parameter lookups check the
 * explicit map first. They use the servlet request only when that map is null, so the two sources
 * are never merged. The uri field feeds extractUriTemplateVariables, which matches it against an
 * Ant-style pattern and caches the result for the last pattern asked for.
 */
package com.alibaba.apm.common.wrapper.jakarta;

import com.alibaba.apm.common.scenario.util.AntPathMatcher;
import com.alibaba.apm.common.scenario.util.PathMatcher;
import com.alibaba.apm.common.wrapper.HttpRequestWrapper;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class EagleEyeHttpRequest implements HttpRequestWrapper{

    /*
     * 远程 ip 地址
     */
    private String remoteIp;

    /**
     * 请求完整路径(不包含query string)
     */
    private String url;

    /**
     * 请求 uri, 用于匹配 uri 模板变量
     */
    private String uri;

    /*
     * query string
     */
    private String queryString;

    /*
     * http method
     */
    private String method;

    /**
     * When non-null, getHeader reads only this map: a name missing from it gives null rather than
     * falling back to the servlet request.
     */
    private Map<String, String> headers;

    /**
     * Same rule for getCookie: a non-null map hides the servlet request's cookies entirely.
     */
    private Map<String, String> cookies;

    /*
     * 请求参数
     */
    private Map<String, List<String>> parameterMap;

    /**
     * Created in each of the four constructors, so extractUriTemplateVariables can call it without
     * a null check.
     */
    private PathMatcher pathMatcher;

    /**
     * Variables cached for uriTemplatePattern; starts as an empty map, so a lookup that never
     * matched returns an empty map, not null.
     */
    private Map<String, String> uriTemplateVariables;

    /**
     * Pattern the cached variables belong to; null until the first extraction with a non-null
     * pattern.
     */
    private String uriTemplatePattern;

    /*
     * httpServletRequest, 在 headers, cookies, parameterMap 未设置时用于懒取 header, parameter, cookie
     */
    private HttpServletRequest httpServletRequest;


    /*
     * 提供默认构造函数
     *
     * 属性可在之后通过 setter 设置, httpServletRequest 可通过 setHttpServletRequest 提供以便懒取
     */
    public EagleEyeHttpRequest() {
        pathMatcher = new AntPathMatcher();
        uriTemplateVariables = new LinkedHashMap<>();
    }

    /**
     * @param remoteIp      远程 ip 地址
     * @param url           请求路径
     * @param queryString   query string
     * @param headers       header
     * @param parameterMap  参数
     * @param uri           uri
     */
    public EagleEyeHttpRequest(String remoteIp, String url, String queryString, Map<String, String> headers,
                               Map<String, List<String>> parameterMap, String uri) {
        // Cookies and the servlet request stay null here, so getCookie returns null until
        // setCookies or setHttpServletRequest supplies a source.
        this.remoteIp = remoteIp;
        this.url = url;
        this.queryString = queryString;
        this.headers = headers;
        this.parameterMap = parameterMap;
        this.uri = uri;

        pathMatcher = new AntPathMatcher();
        uriTemplateVariables = new LinkedHashMap<>();
    }


    /**
     * @param remoteIp      远程 ip 地址
     * @param url           请求路径
     * @param queryString   query string
     * @param headers       header
     * @param parameterMap  参数
     */
    public EagleEyeHttpRequest(String remoteIp, String url, String queryString, Map<String, String> headers,
                               Map<String, List<String>> parameterMap) {
        // Leaves uri, cookies and the servlet request null; template extraction then matches
        // against a null uri until setUri is called.
        this.remoteIp = remoteIp;
        this.url = url;
        this.queryString = queryString;
        this.headers = headers;
        this.parameterMap = parameterMap;

        pathMatcher = new AntPathMatcher();
        uriTemplateVariables = new LinkedHashMap<>();
    }


    /**
     * 支持 http 请求对象, 用于懒取 header, parameter, cookie
     * @param remoteIp          远程 ip 地址
     * @param url               请求路径
     * @param queryString       query string
     * @param httpServletRequest http 请求对象
     */
    public EagleEyeHttpRequest(String remoteIp, String url, String queryString, HttpServletRequest httpServletRequest) {

        // headers, cookies and parameterMap stay null, which is what routes every header, cookie
        // and parameter lookup to httpServletRequest.
        this.remoteIp = remoteIp;
        this.url = url;
        this.queryString = queryString;
        this.httpServletRequest = httpServletRequest;

        pathMatcher = new AntPathMatcher();
        uriTemplateVariables = new LinkedHashMap<>();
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
        return this.url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUri() {
        return this.uri;
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getQueryString() {
        return this.queryString;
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
        return this.headers;
    }

    @Override
    public String getHeader(String name) {
        // The explicit map wins: with headers set to an empty map, getHeader("Host") returns null
        // even when a servlet request is present.
        if (headers != null) {
            return headers.get(name);
        } else if (httpServletRequest != null) {
            return httpServletRequest.getHeader(name);
        } else {
            return null;
        }
    }

    @Override
    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }

    @Override
    public Map<String, String> getCookies() {
        return this.cookies;
    }

    @Override
    public String getCookie(String key) {
        // Null or empty names are rejected before either source is consulted.
        if (key == null || key.isEmpty()) {
            return null;
        }

        if (cookies != null) {
            return cookies.get(key);
        } else if (httpServletRequest != null) {
            // The servlet API returns null here when the request carries no cookies; otherwise the
            // first cookie whose name equals key supplies the value.
            Cookie[] cookies = httpServletRequest.getCookies();
            if (cookies == null) {
                return null;
            }
            for (Cookie one : cookies) {
                if (key.equals(one.getName())) {
                    return one.getValue();
                }
            }
            return null;
        } else {
            return null;
        }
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
            // Only the first value of a multi-valued parameter is returned, e.g. a=[x, y] gives x;
            // an empty list gives null, like a missing name.
            return params == null || params.isEmpty() ? null : params.get(0);
        } else if (httpServletRequest != null) {
            return httpServletRequest.getParameter(paramName);
        } else {
            return null;
        }
    }

    @Override
    public String getMethod() {
        return this.method;
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setHttpServletRequest(Object httpServletRequest) {
        // The cast throws ClassCastException for any non-null object that is not a jakarta
        // HttpServletRequest; null is stored as is.
        this.httpServletRequest = (HttpServletRequest) httpServletRequest;
    }

    @Override
    public Map<String, String> extractUriTemplateVariables(String pattern) {
        // The variables are cached for the last pattern asked for. Another pattern extracts them
        // again, and one that does not match gives an empty map.
        if (!Objects.equals(pattern, uriTemplatePattern)) {
            // The pattern is recorded before matching, so a non-matching pattern is cached too,
            // and a repeat call returns the empty map without matching again.
            uriTemplatePattern = pattern;
            // A fresh map replaces the old one, so a caller holding an earlier result keeps the
            // variables of the earlier pattern.
            uriTemplateVariables = new LinkedHashMap<>();
            if ( pathMatcher.match(pattern, this.uri)) {
                uriTemplateVariables = pathMatcher.extractUriTemplateVariables(pattern, this.uri);
            }
        }
        // The cached map itself is returned, so changes a caller makes to it show up in later
        // calls with the same pattern. A first call with a null pattern skips the block above,
        // because both values are null, and returns the initial empty map.
        return uriTemplateVariables;
    }

    @Override
    public String extractUriTemplateVariable(String pattern, String key) {
        // Shares the cache with extractUriTemplateVariables. A missing key or a failed match gives
        // null.
        return extractUriTemplateVariables(pattern).get(key);
    }
}
