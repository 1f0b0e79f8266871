package com.alibaba.apm.scenario;

import com.alibaba.apm.common.scenario.util.AntPathMatcher;
import com.alibaba.apm.common.wrapper.HttpRequestWrapper;
import com.alibaba.apm.scenario.rule.BizMetric;
import com.alibaba.apm.scenario.rule.EagleEyeInterceptor;
import com.taobao.eagleeye.RpcContext_inner;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the HTTP (rpc type 0) scenario rules on traced requests. Rules of other rpc types are
 * kept in the config, but nothing here runs them.
 */
public final class EagleEyeInterceptorHandler {

    private static final int HTTP_RPC_TYPE = 0;

    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    private static volatile List<EagleEyeInterceptor> httpRules = Collections.emptyList();

    private static volatile Map<String, List<String>> traceToAddScenario = Collections.emptyMap();

    private EagleEyeInterceptorHandler() {
    }

    static void update(List<EagleEyeInterceptor> rules) {
        List<EagleEyeInterceptor> http = new ArrayList<EagleEyeInterceptor>();
        Map<String, List<String>> byTrace = new HashMap<String, List<String>>();
        for (EagleEyeInterceptor rule : rules) {
            if (rule.getRpcType() == HTTP_RPC_TYPE && rule.getTraceName() != null && rule.getName() != null) {
                http.add(rule);
                byTrace.computeIfAbsent(rule.getTraceName(), k -> new ArrayList<String>()).add(rule.getName());
            }
        }
        httpRules = http;
        traceToAddScenario = byTrace;
    }

    /**
     * Scenario names by the trace name (URL pattern, or "*" for all) their rules are set for.
     */
    public static Map<String, List<String>> getTraceToAddScenario() {
        return traceToAddScenario;
    }

    /**
     * For each rule acting before execution whose trace name matches the request's path: adds
     * its scenario to ctx and records its biz metrics as ctx attributes under their store keys.
     */
    public static void handleTraceEagleEyeInterceptorBeforeExec(String url, RpcContext_inner ctx, HttpRequestWrapper request) {
        List<EagleEyeInterceptor> rules = httpRules;
        if (rules.isEmpty() || ctx == null || request == null) {
            return;
        }
        if (request.getUri() == null && url != null) {
            request.setUri(URI.create(url).getRawPath());
        }
        String path = request.getUri();
        for (EagleEyeInterceptor rule : rules) {
            if (rule.isBeforeExec() && ("*".equals(rule.getTraceName()) || PATH_MATCHER.match(rule.getTraceName(), path))) {
                ctx.addScenario(rule.getName());
                for (BizMetric metric : rule.getBizMetrics().values()) {
                    String value = read(metric, rule.getTraceName(), request);
                    if (value != null) {
                        ctx.putLocalAttribute(metric.getStoreKey() != null ? metric.getStoreKey() : metric.getName(), value);
                    }
                }
            }
        }
    }

    private static String read(BizMetric metric, String pattern, HttpRequestWrapper request) {
        if (metric.getSourceType() == null || metric.getValue() == null) {
            return null;
        }
        switch (metric.getSourceType()) {
            case PARAMETER:
                return request.getParameter(metric.getValue());
            case HEADER:
                return request.getHeader(metric.getValue());
            case COOKIE:
                return request.getCookie(metric.getValue());
            case URI_VARIABLE:
                return request.extractUriTemplateVariable(pattern, metric.getValue());
            default:
                return null;
        }
    }
}
