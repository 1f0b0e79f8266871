package com.alibaba.metrics.reporter.file;

import com.alibaba.metrics.Clock;
import com.alibaba.metrics.IMetricManager;
import com.alibaba.metrics.MetricFilter;
import com.alibaba.metrics.common.CollectLevel;
import com.alibaba.metrics.common.MetricObject;
import com.alibaba.metrics.reporter.MetricManagerReporter;

import java.util.List;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): writes the
 * registry's metrics to a file, one formatted line each, at the level of detail set.
 */
public class FileMetricManagerReporter extends MetricManagerReporter {

    private final RollingFileAppender fileAppender;

    private final MetricFormat metricFormat;

    public FileMetricManagerReporter(IMetricManager metricManager, RollingFileAppender fileAppender, Clock clock,
                                     MetricFilter filter, MetricFormat metricFormat, CollectLevel collectLevel) {
        super(metricManager, clock, filter, collectLevel);
        this.fileAppender = fileAppender;
        this.metricFormat = metricFormat;
    }

    public void setCollectLevel(CollectLevel collectLevel) {
        this.collectLevel = collectLevel;
    }

    @Override
    protected void report(List<MetricObject> metrics) {
        for (MetricObject metric : metrics) {
            fileAppender.append(metricFormat.format(metric));
        }
    }
}
