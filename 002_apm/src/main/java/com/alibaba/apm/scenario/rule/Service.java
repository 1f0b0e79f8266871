package com.alibaba.apm.scenario.rule;

/**
 * The service an interceptor rule belongs to.
 */
public class Service {
}
