package com.alibaba.metrics.reporter;

import com.alibaba.metrics.ClusterHistogram;
import com.alibaba.metrics.Clock;
import com.alibaba.metrics.Compass;
import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.Gauge;
import com.alibaba.metrics.IMetricManager;
import com.alibaba.metrics.Metric;
import com.alibaba.metrics.MetricFilter;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.MetricSet;
import com.alibaba.metrics.common.CollectLevel;
import com.alibaba.metrics.common.MetricObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): on its period
 * turns every metric of the registry into MetricObjects and hands them to report(). A fast
 * compass gives key.count, or at CLASSIFIER and above key.<sub-category>_count for each
 * sub-category, and with advanced reporting key.<sub-category>_rt; a compass key.count,
 * key.success_count, key.rt and key.error_count per error code; a cluster histogram
 * key.bucket_count per bucket; a gauge its value under its key.
 */
public abstract class MetricManagerReporter {

    private final IMetricManager metricManager;

    private final Clock clock;

    private final MetricFilter filter;

    protected volatile CollectLevel collectLevel;

    protected volatile boolean advancedMetricsReport;

    private volatile boolean suspended;

    private ScheduledExecutorService executor;

    protected MetricManagerReporter(IMetricManager metricManager, Clock clock, MetricFilter filter, CollectLevel collectLevel) {
        this.metricManager = metricManager;
        this.clock = clock;
        this.filter = filter;
        this.collectLevel = collectLevel;
    }

    protected abstract void report(List<MetricObject> metrics);

    public synchronized void start(long period, TimeUnit unit) {
        stopSchedule();
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        executor.scheduleAtFixedRate(this::reportOnce, period, period, unit);
    }

    public void reschedule(long period, TimeUnit unit) {
        start(period, unit);
    }

    public synchronized void close() {
        stopSchedule();
    }

    private void stopSchedule() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    protected void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    private void reportOnce() {
        if (suspended) {
            return;
        }
        try {
            List<MetricObject> metrics = new ArrayList<MetricObject>();
            long now = clock.getTime();
            for (String group : metricManager.listMetricGroups()) {
                for (Map.Entry<MetricName, Metric> entry : metricManager.getMetrics(group).entrySet()) {
                    if (filter.matches(entry.getKey(), entry.getValue())) {
                        collect(entry.getKey(), entry.getValue(), now, metrics);
                    }
                }
            }
            report(metrics);
        } catch (Throwable t) {
            // a failed report is skipped; the next period tries again
        }
    }

    /**
     * Only the metric types tested below yield values here, and any other metric is silently
     * skipped, whereas the library's reporter also reports its counters, meters, histograms and
     * timers.
     */
    private void collect(MetricName name, Metric metric, long now, List<MetricObject> out) {
        if (metric instanceof MetricSet) {
            for (Map.Entry<MetricName, Metric> child : ((MetricSet) metric).getMetrics().entrySet()) {
                collect(name.resolve(child.getKey()), child.getValue(), now, out);
            }
        } else if (metric instanceof Gauge) {
            out.add(object(name, "", now, ((Gauge<?>) metric).getValue(), null));
        } else if (metric instanceof FastCompass) {
            long total = 0;
            for (Map.Entry<String, long[]> category : ((FastCompass) metric).snapshot().entrySet()) {
                total += category.getValue()[0];
                if (collectLevel != CollectLevel.COMPACT) {
                    out.add(object(name, "." + category.getKey() + "_count", now, category.getValue()[0], null));
                    if (advancedMetricsReport) {
                        out.add(object(name, "." + category.getKey() + "_rt", now, category.getValue()[1], null));
                    }
                }
            }
            if (collectLevel == CollectLevel.COMPACT) {
                out.add(object(name, ".count", now, total, null));
            }
        } else if (metric instanceof Compass) {
            long[] totals = ((Compass) metric).snapshot();
            out.add(object(name, ".count", now, totals[0], null));
            out.add(object(name, ".success_count", now, totals[1], null));
            // This is the total duration in milliseconds of every call since the compass was made,
            // not a mean, whereas the library's compass reports a mean time taken from its
            // reservoir.
            out.add(object(name, ".rt", now, totals[2], null));
            ((Compass) metric).errorCodeCounts().forEach((code, count) -> out.add(object(name, ".error_count", now, count, "error=" + code)));
        } else if (metric instanceof ClusterHistogram) {
            ((ClusterHistogram) metric).getBucketValues().forEach((bound, count) -> out.add(object(name, ".bucket_count", now, count, "bucket=" + bound)));
        }
    }

    private static MetricObject object(MetricName name, String suffix, long now, Object value, String extraTag) {
        Map<String, String> tags = new HashMap<String, String>(name.getTags());
        if (extraTag != null) {
            int eq = extraTag.indexOf('=');
            tags.put(extraTag.substring(0, eq), extraTag.substring(eq + 1));
        }
        return new MetricObject(name.getKey() + suffix, now, value, tags, name.getMetricLevel());
    }
}
