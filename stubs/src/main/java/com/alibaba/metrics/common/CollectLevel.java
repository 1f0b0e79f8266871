package com.alibaba.metrics.common;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): how much a
 * reporter reports of a compass: COMPACT its totals, CLASSIFIER and COMPLETE each sub-category.
 */
public enum CollectLevel {
    COMPACT, CLASSIFIER, COMPLETE
}
