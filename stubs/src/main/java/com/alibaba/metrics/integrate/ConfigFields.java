package com.alibaba.metrics.integrate;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): the keys of
 * the metrics properties. CONFIG_FILE_NAME is also the system property naming the properties file.
 */
public final class ConfigFields {

    public static final String CONFIG_FILE_NAME = "com.alibaba.metrics.config.file";

    public static final String LOG_PATH_FIELD = "com.alibaba.metrics.log.path";

    public static final String BIN_REPORTER_DEFAULT_FIELD = "com.alibaba.metrics.reporter.bin.enable";

    public static final String FILE_REPORTER_DEFAULT_FIELD = "com.alibaba.metrics.reporter.file.enable";

    public static final String FILE_REPORTER_RESCHEDULE_FIELD = "com.alibaba.metrics.reporter.period";

    public static final String HSF_FIELD = "com.alibaba.metrics.hsf.enable";

    public static final String NOTIFY_FIELD = "com.alibaba.metrics.notify.enable";

    public static final String TDDL_FIELD = "com.alibaba.metrics.tddl.enable";

    public static final String TAIR_FIELD = "com.alibaba.metrics.tair.enable";

    public static final String METAQ_FIELD = "com.alibaba.metrics.metaq.enable";

    public static final String TOMCAT_HTTP_FIELD = "com.alibaba.metrics.tomcat.enable";

    public static final String JVM_FIELD = "com.alibaba.metrics.jvm.enable";

    public static final String BIN_ARCHIVE_DAYS_FIELD = "com.alibaba.metrics.bin.archive";

    private ConfigFields() {
    }
}
