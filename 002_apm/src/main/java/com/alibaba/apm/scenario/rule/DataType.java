package com.alibaba.apm.scenario.rule;

/**
 * Where a biz metric's value is read from in a request: a parameter, a header, a cookie or a
 * variable of the rule's URI template, each named by the metric's value.
 */
public enum DataType {
    UNKNOWN,
    PARAMETER,
    HEADER,
    COOKIE,
    URI_VARIABLE
}
