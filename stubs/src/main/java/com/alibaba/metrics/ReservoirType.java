package com.alibaba.metrics;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): how a
 * compass keeps its samples; this stand-in keeps totals whatever the type.
 */
public enum ReservoirType {
    BUCKET
}
