package com.taobao.eagleeye;

/**
 * The fields one line of a trace or simple log is made of.
 */
public class BaseContext {

    public String traceId;

    public String rpcId;

    public String traceName;

    public String serviceName;

    public String methodName;

    public String resultCode;

    public String callBackMsg;

    /**
     * The flow type of a dump line (user data "t").
     */
    public int logType;

    public BaseContext(String traceId, String rpcId) {
        this.traceId = traceId;
        this.rpcId = rpcId;
    }

    public void setCallBackMsg(String callBackMsg) {
        this.callBackMsg = callBackMsg;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRpcId() {
        return rpcId;
    }

    public String getTraceName() {
        return traceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getCallBackMsg() {
        return callBackMsg;
    }
}
