/*
 * Bean naming one service and one method counted for a temporary stat; both are null until their
 * setters run.
 */
package com.taobao.eagleeye.push;

/**
 * A service and method counted for a temporary stat.
 */
public class StatDimension {

    private String serviceName;

    private String methodName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
