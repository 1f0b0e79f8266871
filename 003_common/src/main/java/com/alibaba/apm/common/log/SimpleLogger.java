package com.alibaba.apm.common.log;

/**
 * Where TraceLogger's lines go; the throwable may be null.
 */
public interface SimpleLogger {

    void info(String message, Throwable throwable);

    void warn(String message, Throwable throwable);
}
