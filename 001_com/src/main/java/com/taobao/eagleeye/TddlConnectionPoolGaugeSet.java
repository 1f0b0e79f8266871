/*
 * Exposes TDDL connection-pool figures as gauges by summing the values of every entry in the
 * "tddl-datasource" stat logger's rolling data. The constructor creates one gauge per named slot.
 * When a gauge is read, it calls refreshIfNecessary from the cached base class, which runs
 * getValueInternal once the data TTL has passed. The gauge then reads its slot from the shared
 * array.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.CachedMetricSet;
import com.alibaba.metrics.Clock;
import com.alibaba.metrics.Metric;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.PersistentGauge;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TddlConnectionPoolGaugeSet extends CachedMetricSet {
    private final static String LOGGER_NAME = "tddl-datasource";

    /**
     * Constant order matches the positions in each entry's value array; the unknown slots keep
     * that alignment but get no gauge.
     */
    private enum TDDL_METRICS {
        max_pool_size, active_count, unknown1, spare_count, unknown2, create_count, destroy_count, error_count
    }

    private long[]          connectionPoolData = new long[TDDL_METRICS.values().length];
    private Map<MetricName, Metric> gauges             = new HashMap<MetricName, Metric>();
    private final String    loggerName;

    public TddlConnectionPoolGaugeSet(long dataTTL, TimeUnit unit) {
        this(dataTTL, unit, Clock.defaultClock(), LOGGER_NAME);
    }

    public TddlConnectionPoolGaugeSet(long dataTTL, TimeUnit unit, Clock clock, String loggerName) {
        super(dataTTL, unit, clock);
        this.loggerName = loggerName;

        populateGauges();
    }

    @Override
    protected void getValueInternal() {
        // clear stat value
        clear();

        // get TDDL connection pool data
        Map<String, StatLogger> statLoggers = StatLogController.getAllStatLoggers();
        // With no such logger, or no rolling data, all gauges read 0 after the clear.
        if (!statLoggers.containsKey(loggerName)) {
            return;
        }

        StatLogger tddlLogger = statLoggers.get(loggerName);
        StatRollingData data = tddlLogger.getRollingData();
        if (data == null) {
            return;
        }

        try {
            for (Map.Entry<StatEntry, StatEntryFunc> entry : data.getStatEntrySet()) {
                StatEntryFunc statEntryFunc = entry.getValue();
                if (statEntryFunc != null) {
                    Object[] values = statEntryFunc.getValues();
                    // For example, two entries with active_count 3 and 4 give an active_count
                    // gauge of 7.
                    for (int i = 0; i < values.length; i++) {
                        connectionPoolData[i] += (Long) values[i];
                    }
                }
            }
        } catch (Exception e) {
            EagleEye.selfLog("Error during parsing tddl connection pool data: ", e);
        }
    }

    @Override
    public Map<MetricName, Metric> getMetrics() {
        return gauges;
    }

    private void clear() {
        for (int i = 0; i < connectionPoolData.length; i++) {
            connectionPoolData[i] = 0;
        }
    }

    private void populateGauges() {
        for (TDDL_METRICS m : TDDL_METRICS.values()) {
            if (!m.name().startsWith("unknown")) {
                // Gauges are keyed by the constant's name and read the array slot at its ordinal.
                gauges.put(MetricName.build(m.name()), new TddlGauge(m.ordinal()));
            }
        }
    }

    private class TddlGauge extends PersistentGauge<Long> {
        private int index;

        TddlGauge(int index) {
            this.index = index;
        }

        @Override
        public Long getValue() {
            try {
                refreshIfNecessary();
                return connectionPoolData[index];
            } catch (Exception e) {
                // Returned when the refresh throws instead of propagating the exception.
                return -10001L;
            }
        }
    }
}
