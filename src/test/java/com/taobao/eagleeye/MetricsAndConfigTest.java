/*
 * Checks that finished rpc contexts passed to StatMetrics show up as counters in the metrics file
 * reporter's log, that app and global config text changes the sampling interval, the convergence
 * switch and the MQTT broker URL, and that MetricStatFunc finds the host and path of absolute
 * URLs. The metrics test reads the Tomcat counters before reporting, because the log may already
 * hold values from earlier runs. It then polls the file until each counter reaches its baseline
 * plus the expected increase.
 */
package com.taobao.eagleeye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.metrics.integrate.ConfigFields;
import com.taobao.eagleeye.mqtt.EagleEyeMqttConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MetricsAndConfigTest {

    /**
     * Captures the digits after "value": on a JSON metric line; reported() uses only the first
     * match on each line.
     */
    private static final Pattern VALUE = Pattern.compile("\"value\":(\\d+)");

    /**
     * Builds a finished context with a fresh trace id and rpc id "0.1". Service goes into both
     * traceName and serviceName, and span1 is the same fixed 7 for every call.
     */
    private static RpcContext_inner ended(int rpcType, String service, String method, String resultCode) {
        RpcContext_inner ctx = new RpcContext_inner(EagleEye.generateTraceId(null), "0.1");
        ctx.rpcType = rpcType;
        ctx.traceName = service;
        ctx.serviceName = service;
        ctx.methodName = method;
        ctx.resultCode = resultCode;
        ctx.span1 = 7;
        return ctx;
    }

    /**
     * The highest value reported so far for the metric line that contains all of parts.
     */
    private static long reported(Path file, String... parts) throws Exception {
        // Starting at 0 makes a missing file, or a file with no matching line, read as 0, which
        // becomes the baseline on a first run.
        long value = 0;
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                boolean all = true;
                for (String part : parts) {
                    // A line counts only if it contains every part, so the service or table name
                    // narrows a generic metric name to this test's entries.
                    all &= line.contains(part);
                }
                Matcher m = VALUE.matcher(line);
                if (all && m.find()) {
                    // The highest value over all matching lines is kept rather than a sum, so the
                    // same counter written on several lines is not added up: lines with 1, 2 and 2
                    // give 2.
                    value = Math.max(value, Long.parseLong(m.group(1)));
                }
            }
        }
        return value;
    }

    private static void awaitReported(Path file, long expected, String... parts) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 seconds and stops early once the value is high enough.
        while (reported(file, parts) < expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // The check is exact, so a value above expected also fails; the message names the metric
        // parts.
        assertEquals(expected, reported(file, parts), String.join(" ", parts));
    }

    @Test
    void middlewareMetricsReachTheReportersFile() throws Exception {
        Path base = Paths.get(EagleEye.EAGLEEYE_LOG_DIR, "metrics-base");
        Properties config = new Properties();
        config.setProperty(ConfigFields.LOG_PATH_FIELD, base.toString());
        config.setProperty(ConfigFields.FILE_REPORTER_DEFAULT_FIELD, "true");
        // Turns on the default file reporter, writing under metrics-base, with its reschedule
        // field set to 1.
        config.setProperty(ConfigFields.FILE_REPORTER_RESCHEDULE_FIELD, "1");
        // Enables the three middleware groups that the rpcType 0, 1 and 4 contexts below feed.
        for (String field : new String[] {ConfigFields.TOMCAT_HTTP_FIELD, ConfigFields.HSF_FIELD, ConfigFields.TDDL_FIELD}) {
            config.setProperty(field, "true");
        }
        // Must run before metricsReporter, which reports into whatever init set up.
        StatMetrics.init(config);
        Path file = base.resolve("logs/metrics/metrics.log");
        // Only the Tomcat counters get a baseline; the HSF and TDDL checks below expect exactly 1
        // on lines naming MetricsOrderService or metrics_orders.
        long tomcatOk = reported(file, "\"middleware.tomcat.http.request.success_count\"");
        long tomcatError = reported(file, "\"middleware.tomcat.http.request.error_count\"");

        // The asserts below expect results 200 and 302 (http and https alike) to count as 2 Tomcat
        // successes and 500 as 1 error. For HSF, "00" counts as a success and "01" as an error.
        // For TDDL, QUERY counts as a read, INSERT and UPDATE as writes, and UPDATE with "02" as a
        // write error.
        StatMetrics.metricsReporter(ended(0, "http://shop/order", null, "200"));
        StatMetrics.metricsReporter(ended(0, "https://shop/order", null, "302"));
        StatMetrics.metricsReporter(ended(0, "http://shop/order", null, "500"));
        StatMetrics.metricsReporter(ended(1, "com.shop.MetricsOrderService", "create", "00"));
        StatMetrics.metricsReporter(ended(1, "com.shop.MetricsOrderService", "create", "01"));
        StatMetrics.metricsReporter(ended(4, "db:metrics_orders", "QUERY", "00"));
        StatMetrics.metricsReporter(ended(4, "db:metrics_orders", "INSERT", "00"));
        StatMetrics.metricsReporter(ended(4, "db:metrics_orders", "UPDATE", "02"));

        awaitReported(file, tomcatOk + 2, "\"middleware.tomcat.http.request.success_count\"");
        awaitReported(file, tomcatError + 1, "\"middleware.tomcat.http.request.error_count\"");
        awaitReported(file, 1, "middleware.hsf.consumer.service.method.success_count", "MetricsOrderService");
        awaitReported(file, 1, "middleware.hsf.consumer.service.method.error_count", "MetricsOrderService");
        awaitReported(file, 1, "middleware.tddl.read.table.success_count", "metrics_orders");
        awaitReported(file, 1, "middleware.tddl.write.table.success_count", "metrics_orders");
        awaitReported(file, 1, "middleware.tddl.write.table.error_count", "metrics_orders");
        assertTrue(StatMetrics.getFileReporter() != null);
        // the bin records are the file's JSON less the metric level
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("user.home"), "logs/metrics/bin"))) {
            // The bin files are read from the user's home, not from base; the newest .bin is
            // chosen by path order, and get() throws if there is none.
            Path day = files.filter(f -> f.toString().endsWith(".bin")).max(Comparator.naturalOrder()).get();
            List<String> records = Files.readAllLines(day);
            String last = records.get(records.size() - 1);
            assertTrue(last.startsWith("{\"metric\":") && !last.contains("metricLevel"), last);
        }
    }

    @Test
    void appAndGlobalConfigChangeTheSwitches() {
        EagleEyeConfig.updateGlobalConfig("enableConvergence=true\n");
        EagleEyeConfig.updateAppConfig("sample=3\nenableConvergence=true\nsecond.level.push.enable=false\n"
                + "mqtt.broker.url=na61-tcp://mq-host:1883\n");
        try {
            assertEquals(3, EagleEye.getSamplingInterval());
            assertTrue(EagleEyeConfig.isEnableConvergence());
            assertEquals("tcp://mq-host:1883", EagleEyeMqttConfig.brokerUrl);
        } finally {
            // Restores sampling to 1 and convergence to off even on failure, so later tests in the
            // same JVM see those values; the last assert checks that the restore took effect.
            EagleEyeConfig.updateAppConfig("sample=1\n");
            EagleEyeConfig.updateGlobalConfig("enableConvergence=false\n");
        }
        assertEquals(1, EagleEye.getSamplingInterval());
    }

    @Test
    void hostAndPathOfAbsoluteUrlsAreFound() {
        assertEquals("a.b.com", MetricStatFunc.getHostFromPath("https://a.b.com/x"));
        assertEquals("a.b.com", MetricStatFunc.getHostFromPath("http://a.b.com/x"));
        // With a query but no path, the path is "/", so the "/x" inside the query string is not
        // taken as the path.
        assertEquals("/", MetricStatFunc.getUrlFromPath("http://a.b.com?next=/x"));
    }
}
