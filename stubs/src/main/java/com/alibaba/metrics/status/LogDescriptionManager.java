package com.alibaba.metrics.status;

import com.alibaba.metrics.common.MetricObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): describes
 * the bin files: on its period it writes each metric seen, with its level, to
 * ~/binPath/description.properties.
 */
public class LogDescriptionManager {

    private final File file;

    private final Map<String, String> levels = new ConcurrentHashMap<String, String>();

    private ScheduledExecutorService executor;

    public LogDescriptionManager(String binPath) {
        this.file = new File(new File(System.getProperty("user.home"), binPath), "description.properties");
    }

    public void describe(MetricObject metric) {
        levels.put(metric.getMetric(), String.valueOf(metric.getMetricLevel()));
    }

    public synchronized void start(long initialDelay, long period, TimeUnit unit) {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "metrics-description");
                t.setDaemon(true);
                return t;
            });
            executor.scheduleAtFixedRate(this::write, initialDelay, period, unit);
        }
    }

    private void write() {
        Properties properties = new Properties();
        properties.putAll(levels);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "metrics and their levels");
        } catch (Exception e) {
            // written again next period
        }
    }
}
