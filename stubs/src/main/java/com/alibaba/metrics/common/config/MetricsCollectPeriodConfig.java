package com.alibaba.metrics.common.config;

import com.alibaba.metrics.MetricLevel;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): the report
 * period, in seconds, of each metric level.
 */
public class MetricsCollectPeriodConfig {

    private static final int DEFAULT_PERIOD_SECONDS = 60;

    public int period(MetricLevel level) {
        return DEFAULT_PERIOD_SECONDS;
    }
}
