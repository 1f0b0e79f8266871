/*
 * Adapts the scenario logger interface to EagleEye's self log, prefixing each message with its
 * level tag and passing any throwable along.
 */
package com.taobao.eagleeye.scenario;

import com.alibaba.apm.scenario.logger.LoggerInterface;
import com.taobao.eagleeye.EagleEye;

/**
 *  scenario LoggerInterface 代理，底层使用 eagleye 的日志
 */
public class ScenarioLoggerImpl implements LoggerInterface {
    @Override
    public void info(String msg) {
        EagleEye.selfLog("[INFO] " + msg);
    }

    @Override
    public void error(String msg) {
        EagleEye.selfLog("[ERROR] " + msg);
    }

    @Override
    public void error(String msg, Throwable throwable) {
        EagleEye.selfLog("[ERROR] " + msg, throwable);
    }
}
