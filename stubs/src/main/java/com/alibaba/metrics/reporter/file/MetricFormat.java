package com.alibaba.metrics.reporter.file;

import com.alibaba.metrics.common.MetricObject;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): how a
 * reported value is written.
 */
public abstract class MetricFormat {

    public abstract String format(MetricObject metric);

    public abstract byte[] formatToBytes(MetricObject metric);
}
