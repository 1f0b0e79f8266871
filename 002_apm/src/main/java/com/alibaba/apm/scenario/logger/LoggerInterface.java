/*
 * Logging contract with an info level and an error level; error can also take a throwable.
 */
package com.alibaba.apm.scenario.logger;

public interface LoggerInterface {

    void info(String msg);

    void error(String msg);

    void error(String msg, Throwable throwable);
}
