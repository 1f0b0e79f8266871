package com.alibaba.apm.local.aop;

/**
 * STAND-IN for the maker's profiling library (only the members this project calls): one
 * profiled call, with the snapshot text the host may add to.
 */
public class One {

    private final String traceId;

    private final String serviceName;

    private String snapshot;

    public One(String traceId, String serviceName, String snapshot) {
        this.traceId = traceId;
        this.serviceName = serviceName;
        this.snapshot = snapshot;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }
}
