package com.alibaba.metrics.integrate;

import com.alibaba.metrics.Gauge;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): reading the
 * metrics properties, the JVM metrics, and the cleaner of old bin files.
 */
public final class MetricsIntegrateUtils {

    private static ScheduledExecutorService cleaner;

    private MetricsIntegrateUtils() {
    }

    /**
     * The properties of the file at path; empty when path is null or the file cannot be read.
     */
    public static Properties parsePropertiesFromFile(String path) {
        Properties properties = new Properties();
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                properties.load(in);
            } catch (Exception e) {
                // no file, no properties
            }
        }
        return properties;
    }

    /**
     * A switch is on unless its key says otherwise.
     */
    public static boolean isEnabled(Properties properties, String key) {
        return isEnabled(properties, key, true);
    }

    public static boolean isEnabled(Properties properties, String key, boolean defaultValue) {
        String value = properties == null ? null : properties.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Registers the JVM's heap, thread and class gauges in group "jvm" unless switched off.
     */
    public static void registerAllMetrics(Properties properties) {
        if (!isEnabled(properties, ConfigFields.JVM_FIELD)) {
            return;
        }
        register("jvm.memory.heap.used", () -> ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed());
        register("jvm.thread.count", () -> (long) ManagementFactory.getThreadMXBean().getThreadCount());
        register("jvm.class_load.loaded", () -> (long) ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
    }

    private static void register(String key, Supplier<Long> value) {
        MetricManager.register("jvm", new MetricName(key, MetricLevel.NORMAL), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return value.get();
            }

            @Override
            public long lastUpdateTime() {
                return System.currentTimeMillis();
            }
        });
    }

    /**
     * Every hour deletes the bin files under ~/logs/metrics/bin older than the archive days.
     */
    public static synchronized void startMetricsCleaner(Properties properties) {
        if (cleaner != null) {
            return;
        }
        int days = 6;
        try {
            days = Integer.parseInt(properties.getProperty(ConfigFields.BIN_ARCHIVE_DAYS_FIELD).trim());
        } catch (Exception e) {
            // keep the default
        }
        final long maxAgeMillis = TimeUnit.DAYS.toMillis(days);
        final File dir = new File(System.getProperty("user.home"), Constants.DEFAULT_ROOT_PATH + Constants.BIN_ROOT_TAIL);
        cleaner = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "metrics-cleaner");
            t.setDaemon(true);
            return t;
        });
        cleaner.scheduleAtFixedRate(() -> {
            File[] files = dir.listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (System.currentTimeMillis() - file.lastModified() > maxAgeMillis) {
                    file.delete();
                }
            }
        }, 0, 1, TimeUnit.HOURS);
    }

    public static synchronized void stopMetricsCleaner() {
        if (cleaner != null) {
            cleaner.shutdownNow();
            cleaner = null;
        }
    }
}
