package com.alibaba.apm.local.aop;

/**
 * STAND-IN for the maker's profiling library (only the members this project calls): what the
 * host hands the library about the current trace.
 */
public interface TraceIdSup {

    String getTraceId();

    String getRpcId();

    boolean isOpen();

    void exeCaseWhenLocalErrorSynBefore(One one);

    void exeCaseWhenLocalErrorAsynAfter(One one);
}
