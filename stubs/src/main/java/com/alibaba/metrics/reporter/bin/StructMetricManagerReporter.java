package com.alibaba.metrics.reporter.bin;

import com.alibaba.metrics.Clock;
import com.alibaba.metrics.IMetricManager;
import com.alibaba.metrics.MetricFilter;
import com.alibaba.metrics.common.CollectLevel;
import com.alibaba.metrics.common.MetricObject;
import com.alibaba.metrics.common.config.MetricsCollectPeriodConfig;
import com.alibaba.metrics.reporter.MetricManagerReporter;
import com.alibaba.metrics.reporter.file.MetricFormat;
import com.alibaba.metrics.reporter.file.RollingFileAppender;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): writes the
 * registry's metrics to the bin appender and, when switched on, formatted to the metrics file.
 */
public class StructMetricManagerReporter extends MetricManagerReporter {

    private final BinAppender binAppender;

    private final RollingFileAppender fileAppender;

    private final MetricFormat metricFormat;

    private volatile boolean writeMetricToFile;

    public StructMetricManagerReporter(IMetricManager metricManager, BinAppender binAppender, RollingFileAppender fileAppender,
                                       Clock clock, TimeUnit rateUnit, TimeUnit durationUnit, TimeUnit timeUnit,
                                       MetricFilter filter, MetricsCollectPeriodConfig periodConfig,
                                       Map<String, String> globalTags, MetricFormat metricFormat, CollectLevel collectLevel) {
        // The three time units, the period config and the global tags are ignored here, so values
        // are written as collected, with no unit conversion and no global tags added, unlike the
        // library's reporter, which applies them.
        super(metricManager, clock, filter, collectLevel);
        this.binAppender = binAppender;
        this.fileAppender = fileAppender;
        this.metricFormat = metricFormat;
    }

    public void setWriteMetricToFile(boolean writeMetricToFile) {
        this.writeMetricToFile = writeMetricToFile;
    }

    public void setAdvancedMetricsReport(boolean advanced) {
        this.advancedMetricsReport = advanced;
    }

    public void suspension() {
        setSuspended(true);
    }

    public void resumption() {
        setSuspended(false);
    }

    @Override
    protected void report(List<MetricObject> metrics) {
        for (MetricObject metric : metrics) {
            binAppender.append(metric, metricFormat.formatToBytes(metric));
            if (writeMetricToFile && fileAppender != null) {
                fileAppender.append(metricFormat.format(metric));
            }
        }
    }
}
