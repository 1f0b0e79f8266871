/*
 * An enum type of biz metrics that declares no constants, so it has no values.
 */
package com.alibaba.apm.scenario.rule;

public enum BizMetricType {
    ;
}
