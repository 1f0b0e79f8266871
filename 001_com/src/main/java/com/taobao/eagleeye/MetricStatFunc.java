/*
 * Turns a finished call context into metric updates and holds what the reporters share. That
 * shared material is the metric keys, tag keys, placeholder names for missing services or methods,
 * histogram bucket bounds, code sets and wildcard patterns. Each subclass implements reportMetrics
 * by building MetricNames, optionally tagging them with the flow type from getFlowTestType, and
 * passing them to setCompassQuantity for success/error counts with ctx.span1. It also passes them
 * to setClusterQuantity for latency histograms, which EagleEyeConfig can switch off.
 * getHostFromPath and getUrlFromPath normalize URLs and mask parts of them with the public static
 * HOST_PATTERN and PATH_PATTERN fields, which every caller shares.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.ClusterHistogram;
import com.alibaba.metrics.Compass;
import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.ReservoirType;
import com.alibaba.metrics.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class MetricStatFunc {

    public static final String SERVICE = "service";

    public static final String METHOD = "method";
    
    public static final String DPATH = "dpath_env";
    
    public static final String FLOW_TYPE = "flow_type";
    
    // HSF STATISTICS CONSTANT
    public static final String HSF_GROUP = "hsf";

    /**
     * For HSF, the plain key goes to the compass for counts and success/error, and the matching
     * .cluster key goes to the cluster histogram.
     */
    public static final String HSF_PROVIDER_SERVICE_METHOD = "middleware.hsf.provider.service.method";

    public static final String HSF_PROVIDER_SERVICE_METHOD_CLUSTER = "middleware.hsf.provider.service.method.cluster";

    public static final String HSF_CONSUMER_SERVICE_METHOD = "middleware.hsf.consumer.service.method";

    public static final String HSF_CONSUMER_SERVICE_METHOD_CLUSTER = "middleware.hsf.consumer.service.method.cluster";

    public static final String HSF_PROVIDER_SERVICE = "middleware.hsf.provider.service";

    public static final String HSF_CONSUMER_SERVICE = "middleware.hsf.consumer.service";

    public static final String HSF_PROVIDER = "middleware.hsf.provider";

    public static final String HSF_CONSUMER = "middleware.hsf.consumer";

    /**
     * Used in place of a null service or method name, so the tag still has a value and all such
     * calls fall into one series.
     */
    public static final String HSF_CONSUMER_SERVICE_NULL = "hsf_consumer_service_null";

    public static final String HSF_PROVIDER_SERVICE_NULL = "hsf_provider_service_null";

    public static final String HSF_CONSUMER_METHOD_NULL = "hsf_consumer_method_null";

    public static final String HSF_PROVIDER_METHOD_NULL = "hsf_provider_method_null";

    // NOTIFY STATISTICS CONSTANT
    public static final String NOTIFY_GROUP_ID = "group_id";

    public static final String NOTIFY_TOPIC = "topic";

    public static final String NOTIFY_GROUP = "notify";

    public static final String NOTIFY_METHOD_SPLIT = ":";
    
    /**
     * Flow type values returned by getFlowTestType; "14" marks a call that is both test and
     * warmup.
     */
    public static final String FLOW_TYPE_NORMAL = "0";
    
    public static final String FLOW_TYPE_TEST_WARMUP = "14";
    
    public static final String FLOW_TYPE_TEST = "4";
    
    public static final String FLOW_TYPE_WARMUP = "10";
    
    public static final String NOTIFY_SEND = "middleware.notify.send";

    public static final String NOTIFY_RECEIVE = "middleware.notify.receive";

    public static final String NOTIFY_SEND_CLUSTER = "middleware.notify.send.cluster";

    public static final String NOTIFY_RECEIVE_CLUSTER = "middleware.notify.receive.cluster";

    public static final String NOTIFY_SEND_GROUPID = "middleware.notify.send.group_id";

    public static final String NOTIFY_RECEIVE_GROUPID = "middleware.notify.receive.group_id";

    public static final String NOTIFY_SEND_TOPIC = "middleware.notify.send.topic";

    public static final String NOTIFY_RECEIVE_TOPIC = "middleware.notify.receive.topic";

    public static final String NOTIFY_SEND_TOPIC_CLUSTER = "middleware.notify.send.topic.cluster";

    public static final String NOTIFY_RECEIVE_TOPIC_CLUSTER = "middleware.notify.receive.topic.cluster";

    public static final String NOTIFY_SEND_PREFIX = "send";

    public static final String NOTIFY_RECEIVE_PREFIX = "recv";

    public static final String NOTIFY_GROUP_NULL = "notify_group_null";

    public static final String NOTIFY_TOPIC_NULL = "notify_topic_null";

    // MetaQ client STATISTICS CONSTANT
    public static final String METAQ_GROUP_ID = "group_id";

    public static final String METAQ_TOPIC = "topic";

    public static final String METAQ_GROUP = "metaq";

    public static final String METAQ_METHOD_SPLIT = ":";

    public static final String METAQ_SEND = "middleware.metaq-clnt.send";

    public static final String METAQ_RECEIVE = "middleware.metaq-clnt.receive";

    public static final String METAQ_SEND_CLUSTER = "middleware.metaq-clnt.send.cluster";

    public static final String METAQ_RECEIVE_CLUSTER = "middleware.metaq-clnt.receive.cluster";

    public static final String METAQ_SEND_GROUPID = "middleware.metaq-clnt.send.group_id";

    public static final String METAQ_RECEIVE_GROUPID = "middleware.metaq-clnt.receive.group_id";

    public static final String METAQ_SEND_TOPIC = "middleware.metaq-clnt.send.topic";

    public static final String METAQ_RECEIVE_TOPIC = "middleware.metaq-clnt.receive.topic";

    public static final String METAQ_SEND_TOPIC_CLUSTER = "middleware.metaq-clnt.send.topic.cluster";

    public static final String METAQ_RECEIVE_TOPIC_CLUSTER = "middleware.metaq-clnt.receive.topic.cluster";

    public static final String METAQ_SEND_SERVICE_NAME = "MQSend";

    public static final String METAQ_RECEIVE_SERVICE_NAME = "MQRecv";
    
    public static final String METAQ_GROUP_NULL = "metaq_group_null";

    public static final String METAQ_TOPIC_NULL = "metaq_topic_null";


    // TDDL STATISTICS CONSTANT
    public static final String TDDL_TABLE = "table";

    public static final String TDDL_GROUP = "tddl";

    public static final String TDDL_SERVICE_SPLIT = ":";

    public static final String TDDL_QUERY = "QUERY";

    public static final String TDDL_UPDATE = "UPDATE";

    public static final String TDDL_INSERT = "INSERT";

    public static final String TDDL_DELETE = "DELETE";

    public static final String TDDL_READ = "middleware.tddl.read";

    public static final String TDDL_WRITE = "middleware.tddl.write";
    
    public static final String TDDL_READ_TABLE = "middleware.tddl.read.table";

    public static final String TDDL_WRITE_TABLE = "middleware.tddl.write.table";

    public static final String TDDL_TABLE_NULL = "tddl_table_null";

    // TAIR STATISTICS CONSTANT
    public static final String TAIR_GROUP_ID = "group";

    public static final String TAIR_GROUP = "tair";

    /**
     * Filled once by the static block below when the class loads, with codes kept as strings.
     */
    public static final Set<String> TAIR_OK_CODE_SET = new HashSet<String>();

    public static final Set<String> TAIR_SUCCESS_CODE_SET = new HashSet<String>();

    public static final String TAIR_READ = "middleware.tair.read";

    public static final String TAIR_WRITE = "middleware.tair.write";
    
    public static final String TAIR_READ_GROUP = "middleware.tair.read.group";

    public static final String TAIR_WRITE_GROUP = "middleware.tair.write.group";

    public static final Set<String> TAIR_READ_CODE = new HashSet<String>();

    public static final Set<String> TAIR_WRITE_CODE = new HashSet<String>();
    
    public static final String TAIR_GROUP_NULL = "tair_group_null";

    public static final String TAIR_HIT_FIELD = "hit";

    static {
        // Lookups must use the same text form as stored here, for example the string "-3966" and
        // not a number.
        TAIR_OK_CODE_SET.add("0");
        TAIR_OK_CODE_SET.add("-3966");
        TAIR_OK_CODE_SET.add("-3969");
        TAIR_OK_CODE_SET.add("-5201");
        TAIR_OK_CODE_SET.add("-5202");

        TAIR_SUCCESS_CODE_SET.add("1");
        TAIR_SUCCESS_CODE_SET.add("2");
        TAIR_SUCCESS_CODE_SET.add("3");
        TAIR_SUCCESS_CODE_SET.add("-10");
        TAIR_SUCCESS_CODE_SET.add("-13");
        TAIR_SUCCESS_CODE_SET.add("-20004");
        TAIR_SUCCESS_CODE_SET.add("-20005");
        TAIR_SUCCESS_CODE_SET.add("-3974");
        TAIR_SUCCESS_CODE_SET.add("-3975");
        TAIR_SUCCESS_CODE_SET.add("-3976");
        TAIR_SUCCESS_CODE_SET.add("-3983");
        TAIR_SUCCESS_CODE_SET.add("-3988");
        TAIR_SUCCESS_CODE_SET.add("-3993");
        TAIR_SUCCESS_CODE_SET.add("-3997");
        TAIR_SUCCESS_CODE_SET.add("-3998");
        TAIR_SUCCESS_CODE_SET.add("-4101");
        TAIR_SUCCESS_CODE_SET.add("-5115");
        TAIR_SUCCESS_CODE_SET.add("-5119");
        TAIR_SUCCESS_CODE_SET.add("-6000");
    }
    
    // TOMCAT STATISTICS
    public static final String TOMCAT_REQUEST = "middleware.tomcat.http.request";
    
    public static final String TOMCAT_REQUEST_PATH = "middleware.tomcat.http.request.path";
    
    public static final String TOMCAT_GROUP = "tomcat";

    public static final String TOMCAT_PATH = "path";
    
    public static final int TOMCAT_ERROR_CODE = 400;
    
    public static final String TOMCAT_ILLEGAL_PATH = "illegal_path";

    // Local STATISTIC CONSTANT
    public static final String LOCAL = "middleware.local";

    public static final String LOCAL_GROUP = "local";

    public static final String LOCAL_CLASS = "middleware.local.class";

    public static final String LOCAL_CLASS_METHOD = "middleware.local.class.method";

    // INNER STATISTICS CONSTANT
    public static final String SUCCESS = "success";

    public static final String HIT = "hit";

    public static final String ERROR = "error";

    /**
     * Ascending upper bounds handed to MetricManager.getClusterHistogram; both HSF reporters pass
     * HSF_BUCKETS.
     */
    public static final long[] NOTIFY_METAQ_BUCKETS = {10L, 20L, 50L, 75L, 100L, 150L, 200L, 250L, 300L, 350L, 400L, 500L};

    public static final long[] HSF_BUCKETS = {5L, 10L, 20L, 50L, 75L, 100L, 150L, 200L, 350L, 500L, 750L, 1000L, 1500L, 2000L, 3000L};

    /**
     * Read once from a system property when the class loads; an absent value, or anything other
     * than "true" in any case, gives false, and later changes to the property are not seen.
     */
    public static final boolean TOMCAT_PATH_SWITCH = Boolean.parseBoolean(System.getProperty("com.taobao.eagleeye.tomcat_path_switch", "false"));

    /**
     * While null or empty, getHostFromPath and getUrlFromPath skip masking. The matching *_LENGTH
     * field bounds how many leading positions are checked and must not exceed the array's length,
     * or indexing throws.
     */
    public static String[] HOST_PATTERN = null;
    
    public static String[] PATH_PATTERN = null;
    
    public static int HOST_PATTERN_LENGTH = 0;
    
    public static int PATH_PATTERN_LENGTH = 0;
    
    /**
     * Implementations build their MetricNames from ctx and feed them to the helpers below.
     */
    public abstract void reportMetrics(AbstractContext ctx);

    /**
     * Records ctx.span1 once per non-null name on the FastCompass of groupName. It is recorded as
     * ERROR when the result code is non-blank and differs from successCode, otherwise as SUCCESS;
     * a blank successCode records nothing. With successCode "00", resultCode null gives SUCCESS
     * and "01" gives ERROR.
     */
    protected void setCompassQuantity(AbstractContext ctx, String groupName, String successCode, MetricName... metricNames) {
        if (EagleEyeCoreUtils.isBlank(successCode)) {
            return;
        }

        if (!StringUtils.isBlank(ctx.resultCode) && !successCode.equals(ctx.resultCode)) {
            for (MetricName metricName : metricNames) {
                // Null names are skipped, so callers can pass optional metrics that were not built
                // in the same varargs.
                if (metricName != null) {
                    FastCompass compass = MetricManager.getFastCompass(groupName, metricName);
                    compass.record(ctx.span1, ERROR);
                }
            }
        } else {
            for (MetricName metricName : metricNames) {
                if (metricName != null) {
                    FastCompass compass = MetricManager.getFastCompass(groupName, metricName);
                    compass.record(ctx.span1, SUCCESS);
                }
            }
        }
    }

    /**
     * Updates bucket-reservoir Compass metrics with span1 in milliseconds. Unlike the
     * AbstractContext variant, a null or blank result code counts as failure and is passed on as
     * the error code, and names are not null-checked.
     */
    protected void setCompassQuantity(LocalContext_inner ctx, String groupName, String successCode, MetricName... metricNames) {
        if (EagleEyeCoreUtils.isBlank(successCode)) {
            return;
        }
        //return ok
        if (successCode.equals(ctx.resultCode)) {
            for (MetricName metricName : metricNames) {
                Compass compass = MetricManager.getCompass(groupName, metricName, ReservoirType.BUCKET);
                compass.update(ctx.span1, TimeUnit.MILLISECONDS, true, null, null);
            }
        } else {
            for (MetricName metricName : metricNames) {
                Compass compass = MetricManager.getCompass(groupName, metricName, ReservoirType.BUCKET);
                compass.update(ctx.span1, TimeUnit.MILLISECONDS, false, ctx.resultCode, null);
            }
        }
    }

    /**
     * Adds ctx.span1 to one cluster histogram per non-null name, built with the given bucket
     * bounds. Nothing happens when cluster histograms are disabled in EagleEyeConfig or ctx is
     * null.
     */
    protected void setClusterQuantity(AbstractContext ctx, String groupName, long[] buckets, MetricName... metricNames) {
        if (!EagleEyeConfig.isEnableClusterHistogram()) {
            return;
        }
        if (ctx == null) {
            return;
        }
        for (MetricName metricName : metricNames) {
            if (metricName != null) {
                ClusterHistogram ch = MetricManager.getClusterHistogram(groupName, metricName, buckets);
                ch.update(ctx.span1);
            }
        }
    }

    public static String getHostFromPath(String url) {
        String host = null;
        if (EagleEyeCoreUtils.isNotBlank(url)) {
            int start = url.indexOf("http");
            if (start < 0) {
                start = 0;
            } else {
                start = start + (url.startsWith("https", start) ? 8 : 7);
            }
            int end = url.indexOf("/", start);
            if (end < 0) {
                end = url.length();
            }
            host = url.substring(start, end);
        }
        if(HOST_PATTERN != null && HOST_PATTERN.length > 0) {
            String[] hostChips = null;
            if(EagleEyeCoreUtils.isNotBlank(host)) {
                hostChips = host.split("\\.");
                int length = hostChips.length;
                // Each dot-separated label whose position in HOST_PATTERN holds "*" becomes "*",
                // and later labels stay as they are. With HOST_PATTERN {"*","b"} and
                // HOST_PATTERN_LENGTH 2, "a.b.c" becomes "*.b.c".
                for(int i = 0;i < length;i++){
                    if(i <= HOST_PATTERN_LENGTH - 1){
                        if("*".equals(HOST_PATTERN[i])){
                            hostChips[i] = "*";
                        }
                    }
                }
                host = stringJoinerWithoutPrefix(".", hostChips);
            }
        }
        return host;
    }

    public static String getUrlFromPath(String url) {
        String path = null;
        if (EagleEyeCoreUtils.isNotBlank(url)) {
            int start = url.indexOf("http");
            if (start < 0) {
                start = 0;
            } else {
                start = url.indexOf("/", 8);
            }
            int end = url.indexOf("?");
            if (end < 0) {
                end = url.length();
            }
            // An absolute URL with no path, such as "http://host?next=/a", has an empty path.
            if (start < 0 || start > end) {
                start = end - 1;
            }
            path = url.substring(start+1, end);
        }
        //处理*
        if(PATH_PATTERN != null && PATH_PATTERN.length > 0){
            String[] pathChips = null;
            if(EagleEyeCoreUtils.isNotBlank(path)){
                pathChips = path.split("/");
                int length = pathChips.length;
                int minLength = length > PATH_PATTERN_LENGTH ? PATH_PATTERN_LENGTH : length;
                // The extra slot holds the trailing "*". It stays null when nothing was cut, and
                // stringJoiner drops nulls.
                String[] result = new String[minLength + 1];
                for(int i = 0;i < length;++i){
                    if(i < minLength){
                        if("*".equals(PATH_PATTERN[i])){
                            result[i] = "*";
                        }else {
                            result[i] = pathChips[i];
                        }
                    }
                }
                if(length > minLength){
                    result[minLength] = "*";
                }
                path = stringJoiner("/", result);
            }
        }else {
            // Without patterns the leading slash is put back, so an empty path becomes "/".
            path = "/" + path;
        }
        return path;
    }

    /**
     * Puts split before every non-null chip, so the result starts with split; null or empty input
     * gives "". For example, ("/", {"a", null, "b"}) gives "/a/b".
     */
    public static String stringJoiner(String split, String[] chips) {
        StringBuilder sb = new StringBuilder();
        if(chips != null && chips.length > 0){
            for(String chip : chips){
                if(chip != null){
                    sb.append(split).append(chip);
                }
            }
        }
        return  sb.toString();
    }

    /**
     * Puts split only between chips, so (".", {"*","b","c"}) gives "*.b.c", and null or empty
     * input gives "". Unlike stringJoiner, null chips are not skipped.
     */
    public static String stringJoinerWithoutPrefix(String split, String[] chips) {
        StringBuilder sb = new StringBuilder();
        if(chips != null && chips.length > 0){
            int length = chips.length;
            for(int i = 0; i < length - 1;i++){
                sb.append(chips[i]).append(split);
            }
            sb.append(chips[length - 1]);
        }
        return  sb.toString();
    }

    /**
     * Builds a new mutable HashMap on each call, used as a tag map for MetricName.
     */
    public static Map<String, String> mapOf(String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    public static Map<String, String> mapOf(String k1, String v1, String k2, String v2) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }
    
    /**
     * Reads user data "t" and "wu" from ctx, and each counts as set when it is non-blank and not
     * "0". Both set gives "14", only "t" gives "4", only "wu" gives "10" and neither gives "0", so
     * t="1" with wu="0" yields "4".
     */
    public static String getFlowTestType(AbstractContext ctx) {
        String flowTest = EagleEyeCoreUtils.defaultIfNull(ctx.getUserData("t"), "");
        String warmUpSign = EagleEyeCoreUtils.defaultIfNull(ctx.getUserData("wu"), "");
        boolean isFlowTest = StringUtils.isNotBlank(flowTest) && !FLOW_TYPE_NORMAL.equals(flowTest);
        boolean isWarmup = StringUtils.isNotBlank(warmUpSign) &&  !FLOW_TYPE_NORMAL.equals(warmUpSign);
        if (isFlowTest && isWarmup) {
            return FLOW_TYPE_TEST_WARMUP;
        } else if (isFlowTest) {
            return FLOW_TYPE_TEST;
        } else if (isWarmup) {
            return FLOW_TYPE_WARMUP;
        }
        return FLOW_TYPE_NORMAL;
    }
    
}
