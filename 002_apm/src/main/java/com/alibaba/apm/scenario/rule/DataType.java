package com.alibaba.apm.scenario.rule;

/**
 * No constants are declared; a DataType parameter can only receive null.
 */
public enum DataType {
    ;
}
