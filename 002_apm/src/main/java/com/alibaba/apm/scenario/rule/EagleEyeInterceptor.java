package com.alibaba.apm.scenario.rule;

import java.util.Map;

/**
 * Every constructor and method throws a RuntimeException naming this class's loader, so no
 * instance is built and no rule, metric or setting is ever kept.
 */
public class EagleEyeInterceptor {

    /**
     * Same hint as the other classes in this package; each message puts it between the loader name
     * and " for the solution.".
     */
    private static final String BOOT_CLASS_LOADER_LOAD_HINT_MSG = "it should be loaded by Pandora Container. Can not load this fake sdk class. please refer to http://git.internal.example/middleware-container/pandora-boot/wikis/faq";

    public EagleEyeInterceptor() {
        // Both constructors throw, so ordinary construction never yields an instance; the instance
        // methods below throw in any case.
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public EagleEyeInterceptor(String name) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }


    public String getName() {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setName(String name) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    /**
     * No range is checked for rpcType; zero, negative and positive values all end in the same
     * exception.
     */
    public int getRpcType() {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setRpcType(int rpcType) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public Service getService() {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setService(Service service) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    /**
     * No map is returned, not even an empty one, so code iterating the result never reaches the
     * loop.
     */
    public Map<String, BizMetric> getBizMetrics() {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setBizMetrics(Map<String, BizMetric> bizMetrics) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    /**
     * Null or duplicate metrics are not detected; the method throws before the argument is read.
     */
    public void addBizMetric(BizMetric metric) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public Map<String, Rule> getRules() {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setRules(Map<String, Rule> rules) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    /**
     * The boolean result never reaches the caller, because every addRule overload throws before
     * returning.
     */
    public boolean addRule(Rule rule) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    /**
     * The varargs paramClassTypes may be empty or null; neither case is inspected before the
     * throw.
     */
    public boolean addRule(String className, boolean beforeExec, boolean afterExec, boolean afterException, String... paramClassTypes){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    /**
     * Overloads resolve by position: one String then three booleans selects the overload above,
     * two Strings then three booleans selects this one. Both throw.
     */
    public boolean addRule(String methodName,String className, boolean beforeExec, boolean afterExec, boolean afterException, String... paramClassTypes){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    /**
     * These flag accessors share names with the beforeExec, afterExec and afterException arguments
     * of addRule, but nothing links them because no value is stored.
     */
    public boolean isBeforeExec() {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setBeforeExec(boolean beforeExec) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public boolean isAfterExec() {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setAfterExec(boolean afterExec) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public boolean isAfterException() {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setAfterException(boolean afterException) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    /**
     * These setters have no matching getters here; each throws before its argument is used.
     */
    public void setClassName(String className) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setServiceName(String serviceName) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setMethodName(String methodName) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    /**
     * Takes one String despite the plural name; repeated or null values change nothing, since the
     * call throws first.
     */
    public void addParamTypes(String paramType) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setReturnValue(String returnValue) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setTraceName(String traceName) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.EagleEyeInterceptor was loaded by " + EagleEyeInterceptor.class.getClassLoader()
                + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }
}
