package com.alibaba.apm.scenario.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One rule of the scenario config: the scenario (name) a call of rpcType joins, the trace name or
 * service and method it applies to, when it acts, the methods it intercepts and the biz metrics it
 * records.
 */
public class EagleEyeInterceptor {

    private String name;

    private int rpcType;

    private Service service;

    private Map<String, BizMetric> bizMetrics = new LinkedHashMap<String, BizMetric>();

    private Map<String, Rule> rules = new LinkedHashMap<String, Rule>();

    private boolean beforeExec;

    private boolean afterExec;

    private boolean afterException;

    private String className;

    private String serviceName;

    private String methodName;

    private List<String> paramTypes = new ArrayList<String>();

    private String returnValue;

    private String traceName;

    public EagleEyeInterceptor() {
    }

    public EagleEyeInterceptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRpcType() {
        return rpcType;
    }

    public void setRpcType(int rpcType) {
        this.rpcType = rpcType;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Map<String, BizMetric> getBizMetrics() {
        return bizMetrics;
    }

    public void setBizMetrics(Map<String, BizMetric> bizMetrics) {
        this.bizMetrics = bizMetrics;
    }

    /**
     * Keyed by the metric's name; a metric of the same name is replaced.
     */
    public void addBizMetric(BizMetric metric) {
        bizMetrics.put(metric.getName(), metric);
    }

    public Map<String, Rule> getRules() {
        return rules;
    }

    public void setRules(Map<String, Rule> rules) {
        this.rules = rules;
    }

    /**
     * False when a rule for the same method and parameter types was already there; it is
     * replaced.
     */
    public boolean addRule(Rule rule) {
        return rules.put(rule.key(), rule) == null;
    }

    /**
     * A rule for every method of the class.
     */
    public boolean addRule(String className, boolean beforeExec, boolean afterExec, boolean afterException, String... paramClassTypes) {
        return addRule(null, className, beforeExec, afterExec, afterException, paramClassTypes);
    }

    public boolean addRule(String methodName, String className, boolean beforeExec, boolean afterExec, boolean afterException, String... paramClassTypes) {
        return addRule(new Rule(className, methodName, beforeExec, afterExec, afterException,
                paramClassTypes == null ? new ArrayList<String>() : Arrays.asList(paramClassTypes)));
    }

    public boolean isBeforeExec() {
        return beforeExec;
    }

    public void setBeforeExec(boolean beforeExec) {
        this.beforeExec = beforeExec;
    }

    public boolean isAfterExec() {
        return afterExec;
    }

    public void setAfterExec(boolean afterExec) {
        this.afterExec = afterExec;
    }

    public boolean isAfterException() {
        return afterException;
    }

    public void setAfterException(boolean afterException) {
        this.afterException = afterException;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void addParamTypes(String paramType) {
        paramTypes.add(paramType);
    }

    public void setReturnValue(String returnValue) {
        this.returnValue = returnValue;
    }

    public String getTraceName() {
        return traceName;
    }

    public void setTraceName(String traceName) {
        this.traceName = traceName;
    }
}
