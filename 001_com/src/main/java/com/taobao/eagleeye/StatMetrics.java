/*
 * Sets up metric collection from a Properties config and routes per-call RPC contexts to metric
 * handlers. init must run first. It fills the RPC-type handler map, reads retention and
 * URL-consolidation settings, loads read/write opcode sets from a classpath resource, resolves the
 * log base directory, then builds the binary appender and reporters. metricsReporter later looks
 * up the handler for each context. shutdown closes whatever init created. All state is held in
 * static fields, so one configuration applies per class loader.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.Clock;
import com.alibaba.metrics.IMetricManager;
import com.alibaba.metrics.MetricFilter;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.common.CollectLevel;
import com.alibaba.metrics.common.config.MetricsCollectPeriodConfig;
import com.alibaba.metrics.integrate.ConfigFields;
import com.alibaba.metrics.integrate.MetricsIntegrateUtils;
import com.alibaba.metrics.reporter.bin.BinAppender;
import com.alibaba.metrics.reporter.bin.StructMetricManagerReporter;
import com.alibaba.metrics.reporter.file.FileMetricManagerReporter;
import com.alibaba.metrics.reporter.file.JsonMetricFormat;
import com.alibaba.metrics.reporter.file.RollingFileAppender;
import com.alibaba.metrics.server.MetricsMemoryCache;
import com.alibaba.metrics.server.MetricsOnDisk;
import com.alibaba.metrics.server.MetricsSearchService;
import com.alibaba.metrics.status.LogDescriptionManager;
import com.alibaba.metrics.utils.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class StatMetrics {

    /**
     * Name of the JSON metrics file, passed to the rolling appender as a name inside BASE_DIR
     * rather than as a full path.
     */
    private static String                                  FILE_PATH             = Constants.DEFAULT_ROOT_PATH
                                                                                     + "metrics.log";

    /**
     * Directory shared by the disk server, the log description manager and the binary appender; it
     * does not depend on BASE_DIR.
     */
    private static String                                  BIN_PATH              = Constants.DEFAULT_ROOT_PATH
                                                                                     + Constants.BIN_ROOT_TAIL;
    /**
     * Default used only until init resolves a base directory from user.home or the log-path
     * property.
     */
    private static String                                  BASE_DIR              = "/tmp/";

    private static StructMetricManagerReporter             binReporter           = null;
    private static FileMetricManagerReporter               fileReporter          = null;
    private static BinAppender                             binAppender           = null;
    private static RollingFileAppender                     fileAppender          = null;
    private final static String                            TAIR_OPCODE_PATH      = "META-INF/tair-opcode.properties";
    private final static String                            KV_SPLIT              = "=";
    private final static String                            OPTION_SPLIT          = ",";
    private final static String                            READ_OPTION           = "R";
    private final static String                            WRITE_OPTION          = "W";

    /**
     * Defaults that setPersistenceConfig overwrites; they must be set before the BinAppender is
     * built, because init passes them to its constructor.
     */
    public static int                                      archiveHold           = 6;
    public static int                                      currentHold           = 1;

    public static String                                   BIN_LOG_PERSISTENCE_ARCHIVE_FIELD = "com.alibaba.metrics.bin.archive";
    public static String                                   BIN_LOG_PERSISTENCE_CURRENT_FIELD = "com.alibaba.metrics.bin.current";
    public static String                                   HOST_RULES            = "com.alibaba.metrics.host.consolidation";
    public static String                                   PATH_RULES            = "com.alibaba.metrics.path.consolidation";

    /**
     * Keys must equal the values ctx.getRpcType() returns, or metricsReporter finds no handler;
     * entries are only added, never removed, so a second init keeps earlier handlers.
     */
    private static Map<Integer, MetricStatFunc>            rpcTypeMetricMapping  = new HashMap<Integer, MetricStatFunc>();

    public static void init(Properties metricsConfig) {
        if (metricsConfig != null && metricsConfig.size() > 0) {
            EagleEye.selfLog("[INFO] " + ConfigFields.CONFIG_FILE_NAME + " is "
                             + metricsConfig.getProperty(ConfigFields.CONFIG_FILE_NAME));
        }

        // Settings steps come before the appender block so archiveHold and currentHold already
        // hold the configured values when BinAppender is constructed.
        initMiddlewareMetricsMapping(metricsConfig);
        setPersistenceConfig(metricsConfig);
        setUrlConsolidation(metricsConfig);

        // A missing or malformed opcode resource is logged and init continues.
        try {
            loadTairOpcode();
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] fail to load tair opcodes", e);
        }

        try {
            // Normalises user.home to end with a separator, e.g. "/home/u" becomes "/home/u/"; a
            // blank value falls back to "/tmp/".
            String userHome = EagleEyeCoreUtils.getSystemProperty("user.home");
            if (EagleEyeCoreUtils.isNotBlank(userHome)) {
                if (!userHome.endsWith(File.separator)) {
                    userHome += File.separator;
                }
            } else {
                userHome = "/tmp/";
            }

            // The log-path property overrides the home directory, e.g. "/data/logs" becomes
            // "/data/logs/"; a blank property value falls back to userHome.
            String baseDir = metricsConfig == null ? userHome
                : metricsConfig.getProperty(ConfigFields.LOG_PATH_FIELD, userHome);
            if (EagleEyeCoreUtils.isNotBlank(baseDir)) {
                if (!baseDir.endsWith(File.separator)) {
                    baseDir += File.separator;
                }
                BASE_DIR = baseDir;
            } else {
                BASE_DIR = userHome;
            }
            EagleEye.selfLog("[INFO] base dir is " + BASE_DIR);
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] when init base dir", e);
        }

        try {
            IMetricManager metricManager = MetricManager.getIMetricManager();
            MetricsOnDisk diskServer = new MetricsOnDisk(BIN_PATH);
            MetricsCollectPeriodConfig metricsCollectPeriodConfig = new MetricsCollectPeriodConfig();
            LogDescriptionManager logDescriptionManager = new LogDescriptionManager(BIN_PATH);

            MetricsMemoryCache cache = new MetricsMemoryCache(60);

            // Everything that depends on the binary appender, including the file reporter and the
            // search service, is built only when the bin reporter is enabled.
            if (MetricsIntegrateUtils.isEnabled(metricsConfig, ConfigFields.BIN_REPORTER_DEFAULT_FIELD)) {
                binAppender = new BinAppender(System.currentTimeMillis(), BIN_PATH,
                    metricsCollectPeriodConfig, logDescriptionManager, cache, archiveHold,
                    currentHold);
                binAppender.init();

                EagleEye.selfLog("[INFO] Start binAppender, path is ~/" + BIN_PATH);

                // fileAppender stays null unless the file reporter is enabled, and it is passed to
                // the struct reporter either way.
                if (MetricsIntegrateUtils.isEnabled(metricsConfig, ConfigFields.FILE_REPORTER_DEFAULT_FIELD)) {
                    fileAppender = RollingFileAppender.builder().baseDir(BASE_DIR)
                        .name(StatMetrics.FILE_PATH).build();
                }

                binReporter = new StructMetricManagerReporter(metricManager, binAppender,
                    fileAppender, Clock.defaultClock(), TimeUnit.MILLISECONDS,
                    TimeUnit.MILLISECONDS, TimeUnit.MILLISECONDS, MetricFilter.ALL,
                    metricsCollectPeriodConfig, new HashMap<String, String>(),
                    new JsonMetricFormat(), CollectLevel.CLASSIFIER);
                // The three-argument form is used here with false as its default, so the file
                // reporter is created only when the property is present and enabled.
                if (MetricsIntegrateUtils.isEnabled(metricsConfig, ConfigFields.FILE_REPORTER_DEFAULT_FIELD,
                    false)) {
                    binReporter.setWriteMetricToFile(true); 
                    // Writes the same file on the period a control command gives it.
                    fileReporter = new FileMetricManagerReporter(metricManager, fileAppender, Clock.defaultClock(),
                        MetricFilter.ALL, new JsonMetricFormat(), CollectLevel.CLASSIFIER);
                }

                // Reschedule period in seconds. For example, "30" gives 30. A missing or
                // non-numeric value, or a null config, keeps the MAJOR-level period, because the
                // throw is swallowed.
                int period = metricsCollectPeriodConfig.period(MetricLevel.MAJOR);
                try {
                    period = Integer.parseInt(metricsConfig
                        .getProperty(ConfigFields.FILE_REPORTER_RESCHEDULE_FIELD));
                } catch (Throwable e) {
                }
                // Zero or negative values, e.g. "0", also fall back to the MAJOR-level period.
                if (period < 1) {                   
                    period = metricsCollectPeriodConfig.period(MetricLevel.MAJOR);
                }
                binReporter.start(period, TimeUnit.SECONDS);

                // The description manager is started before the search service is built over it
                // together with the cache and disk server.
                logDescriptionManager.start(0, 60, TimeUnit.SECONDS);
                MetricsSearchService.getInstance().build(cache, diskServer, logDescriptionManager);
            }

            // Registered independently of the bin reporter; the gauge set caches its pool data for
            // 20 seconds between refreshes.
            if (MetricsIntegrateUtils.isEnabled(metricsConfig, "com.alibaba.metrics.tddl.pool.enable")) {
                MetricManager.register("tddl-client",
                    MetricName.build("middleware.tddl.connection").level(MetricLevel.MINOR),
                    new TddlConnectionPoolGaugeSet(20, TimeUnit.SECONDS));
            }
            MetricsIntegrateUtils.startMetricsCleaner(metricsConfig);
        } catch (Exception e) {
            EagleEye.selfLog("[INFO] start metrics appender fail!", e);
        }
    }

    /**
     * Contexts whose RPC type has no registered handler are ignored, and any handler failure is
     * swallowed so reporting never reaches the caller.
     */
    public static void metricsReporter(RpcContext_inner ctx) {
        MetricStatFunc metricStatFunc = rpcTypeMetricMapping.get(ctx.getRpcType());

        if (metricStatFunc != null) {
            try {
                metricStatFunc.reportMetrics(ctx);
            } catch (Throwable e) {
            }
        }
    }

    public static void loadTairOpcode() {
        BufferedReader buffer = null;
        try {
            InputStream in = StatMetrics.class.getClassLoader().getResourceAsStream(
                TAIR_OPCODE_PATH);
            if (in == null) {
                return;
            }

            buffer = new BufferedReader(new InputStreamReader(in));
            String property = null;

            // each line: opcode=<something>,<R|W>
            while ((property = buffer.readLine()) != null) {
                if ("".equals(property)) {
                    continue;
                }

                // For example, "k=x,R" splits into "k" and "x,R"; the option "R" then adds "k" to
                // the read set. Only args[1] is used, so text after a second "=" is dropped.
                String[] args = property.split(KV_SPLIT);
                if (args.length < 2) {
                    continue;
                }

                String key = args[0];
                String value = null;
                String valuePairs = args[1];

                if (EagleEyeCoreUtils.isNotBlank(valuePairs)) {
                    String[] pairs = valuePairs.split(OPTION_SPLIT);
                    // Lines whose value lacks a second comma field, or whose option is neither R
                    // nor W, add nothing.
                    if (pairs.length < 2) {
                        continue;
                    }
                    if (READ_OPTION.equals(pairs[1])) {
                        MetricStatFunc.TAIR_READ_CODE.add(key);
                    } else if (WRITE_OPTION.equals(pairs[1])) {
                        MetricStatFunc.TAIR_WRITE_CODE.add(key);
                    }
                }
            }
        } catch (IOException e) {
            EagleEye.selfLog("Error when loading tair-opcode.properties:", e);
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    /**
     * The static fields are not reset here, so the getters keep returning the closed instances
     * after shutdown.
     */
    public static void shutdown() {
        if (binAppender != null) {
            binAppender.close();
        }
        if (binReporter != null) {
            binReporter.close();
        }
        if (fileReporter != null) {
            fileReporter.close();
        }

        MetricsIntegrateUtils.stopMetricsCleaner();
    }

    public static FileMetricManagerReporter getFileReporter() {
        return fileReporter;
    }

    public static StructMetricManagerReporter getBinReporter() {
        return binReporter;
    }

    private static void initMiddlewareMetricsMapping(Properties metricsConfig) {
        // Each enabled middleware flag adds handlers under fixed RPC-type keys; flags that are not
        // enabled leave their keys unmapped.
        if (MetricsIntegrateUtils.isEnabled(metricsConfig, ConfigFields.HSF_FIELD)) {
            rpcTypeMetricMapping.put(1,
                new MetricStat_HsfConsumer());
            rpcTypeMetricMapping.put(2,
                new MetricStat_HsfProvider());
            EagleEye.selfLog("[INFO] Add hsf metrics.");
        }
        if (MetricsIntegrateUtils.isEnabled(metricsConfig, ConfigFields.NOTIFY_FIELD)) {
            rpcTypeMetricMapping.put(3, new MetricStat_Notify());
            EagleEye.selfLog("[INFO] Add notify metrics.");
        }
        if (MetricsIntegrateUtils.isEnabled(metricsConfig, ConfigFields.TDDL_FIELD)) {
            rpcTypeMetricMapping.put(4, new MetricStat_Tddl());
            EagleEye.selfLog("[INFO] Add tddl metrics.");
        }
        if (MetricsIntegrateUtils.isEnabled(metricsConfig, ConfigFields.TAIR_FIELD)) {
            rpcTypeMetricMapping.put(5, new MetricStat_Tair());
            EagleEye.selfLog("[INFO] Add tair metrics.");
        }
        if (MetricsIntegrateUtils.isEnabled(metricsConfig, ConfigFields.METAQ_FIELD)) {
            rpcTypeMetricMapping.put(13, new MetricStat_Metaq());
            EagleEye.selfLog("[INFO] Add metaq metrics.");
        }
        if (MetricsIntegrateUtils.isEnabled(metricsConfig, ConfigFields.TOMCAT_HTTP_FIELD)) {
            rpcTypeMetricMapping
                .put(0, new MetricStat_Tomcat());
            EagleEye.selfLog("[INFO] Add tomcat metrics.");
        }
    }

    public static void setPersistenceConfig(Properties metricsConfig) {
        // Example: an absent or non-numeric archive property such as "abc" yields 6, while "10"
        // yields 10.
        archiveHold = parseInteger(metricsConfig, BIN_LOG_PERSISTENCE_ARCHIVE_FIELD,
            6);
        currentHold = parseInteger(metricsConfig, BIN_LOG_PERSISTENCE_CURRENT_FIELD,
            1);
        EagleEye.selfLog("[INFO] Set archive days " + archiveHold);
        EagleEye.selfLog("[INFO] Set current days " + currentHold);
    }

    /**
     * Rules are comma-separated, and an absent property or config yields an empty array of length 0.
     * String.split drops trailing empty entries, so "a,b," gives 2 rules, while "" gives 1 empty
     * rule.
     */
    public static void setUrlConsolidation(Properties config) {
        String tempHost = config == null ? null : config.getProperty(HOST_RULES);
        String tempPath = config == null ? null : config.getProperty(PATH_RULES);

        String[] hostConsolidation = tempHost != null ? tempHost.split(",")
            : new String[0];
        String[] pathConsolidation = tempPath != null ? tempPath.split(",")
            : new String[0];

        // Each length field is assigned right after its array, so the two stay in step.
        MetricStatFunc.HOST_PATTERN = hostConsolidation;
        MetricStatFunc.HOST_PATTERN_LENGTH = MetricStatFunc.HOST_PATTERN.length;
        MetricStatFunc.PATH_PATTERN = pathConsolidation;
        MetricStatFunc.PATH_PATTERN_LENGTH = MetricStatFunc.PATH_PATTERN.length;

        // The raw property strings are logged, which prints "null" when a rule set is absent.
        EagleEye.selfLog("[INFO] Set host consolidation " + tempHost);
        EagleEye.selfLog("[INFO] Set path consolidation " + tempPath);
    }

    /**
     * A null config (NPE), a missing property (parseInt(null)) and non-numeric text all return
     * defaultValue; any integer, including a negative one, is returned as parsed.
     */
    private static int parseInteger(Properties config, String input, int defaultValue) {
        try {
            return Integer.parseInt(config.getProperty(input));
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
