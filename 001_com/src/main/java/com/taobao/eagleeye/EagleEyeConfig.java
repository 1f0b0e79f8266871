/*
 * Holds the switches that drive tracing, statistics, sampling, header propagation and log push, as
 * static fields that other code reads directly. Configuration text comes in through
 * updateAppConfig or updateGlobalConfig. It is loaded into Properties, and updateConfig parses
 * every key before writing it to the app side or the global side of each setting. Most settings
 * keep an app value and a global value, and a small update method recomputes the public effective
 * field from that pair, so the half must be stored before its update method runs. A few values
 * come only from JVM system properties, which are read once when the class initializes.
 * updateLogPush separately parses a JSON push description and publishes it to the push and
 * dynamic-monitor classes.
 */
package com.taobao.eagleeye;

import com.alibaba.apm.common.config.EagleEyeConfigServer;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.metrics.StringUtils;
import com.taobao.eagleeye.epm.EpmSwitch;
import com.taobao.eagleeye.mqtt.EagleEyeMqttConfig;
import com.taobao.eagleeye.push.LogPushController;
import com.taobao.eagleeye.push.PushConfig;
import com.taobao.eagleeye.push.PushInfoConfig;
import com.taobao.eagleeye.push.PushPathConfig;
import com.taobao.eagleeye.push.StatDimension;
import com.taobao.eagleeye.push.StatDimensionApps;
import com.taobao.eagleeye.push.dynamic.DynamicMonitorProcesser;
import com.taobao.eagleeye.rtdistribution.RtDistributionProperty;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every member is static, so all callers share one copy of the configuration for the whole class
 * loader.
 */
public class EagleEyeConfig {

    private static final String COMMA_SEPARATOR = ",";
    private static final String SEMICOLON_SEPARATOR = ";";
    /**
     * Escaped because String.split takes a regular expression, where a bare pipe would match the
     * empty string.
     */
    private static final String VERTICAL_SEPARATOR = "\\|";

    /**
     * Sets the initial capacity of the scenario map and the size limit that parseScenarioConfig
     * checks before it adds each entry.
     */
    private static Integer SCENARIO_MAX_SIZE = 256;


    /******************  dump 配置                             ******************/
    private static final String KEY_EAGLEEYE_DUMP_FROM_JVM_PARAM = "EAGLEEYE.DUMP.ENABLE";
    /**
     * Read once from a JVM system property while the class initializes, so later config updates
     * never change it. Only isDump combines it with the app-controlled enableDumpConfigFromJvm.
     */
    private static final boolean eagleeyeDumpFromJvmParam = getDumpConig();

    private static final String KEY_TRACE_LOG_TIMEZONE = "EAGLEEYE.TRACE.LOG.TIMEZONE";
    /**
     * Evaluated once at class load. It is null when the system property is absent or empty, so
     * readers must handle null.
     */
    public static final String TRACE_LOG_TIMEZONE = getTraceLogTimeZone();

    /**
     * Returns the system property unchanged when it has at least one character; an empty string
     * collapses to null as well as a missing one.
     */
    private static String getTraceLogTimeZone() {
        String timezone = EagleEyeCoreUtils.getSystemProperty(KEY_TRACE_LOG_TIMEZONE);
        if (timezone != null && !timezone.isEmpty()) {
            return timezone;
        }
        return null;
    }

    /******************  ttl 配置                             ******************/
    private static final String KEY_EAGLEEYE_TTL_ENABLE = "EAGLEEYE.TTL.ENABLE";
    /**
     * Comes only from the JVM system property at class load; no config key in updateConfig touches
     * it.
     */
    public static boolean eagleeyeTtlEnable = getTtlConig();

    private static final String KEY_EAGLEEYE_MAX_ENTRY_COUNT = "EAGLEEYE.MAX.ENTRY.COUNT";
    /**
     * It is 0 when the property is missing or blank. A value that is not a decimal integer makes
     * Integer.valueOf throw while the class initializes.
     */
    public static int eagleeyeMaxEntryCount = getMaxEntryCount();

    private static final String KEY_ENABLE_DUMP_CONFIG_FROM_JVM = "enable.dump.config.from.jvm";
    /**
     * App config sets this on every update, defaulting to true when the key is absent, so the JVM
     * dump flag counts until an app config explicitly sets it false.
     */
    private static boolean enableDumpConfigFromJvm = true;
    /**
     * The dump flag under this key is written only when the parsed value is true. Once set by an
     * app update it stays true, and isDump then returns true whatever the JVM flag says.
     */
    private static final String KEY_DUMP = "dump";
    /**
     * Dump开关
     */
    private static boolean dump = false;

    /**
     * Worked case: with dump false, the system property set to "TRUE" and enableDumpConfigFromJvm
     * true, this returns true. After an app config with enable.dump.config.from.jvm=false it
     * returns false, unless app config has set dump=true.
     */
    public static boolean isDump() {
        return dump || (eagleeyeDumpFromJvmParam && enableDumpConfigFromJvm);
    }

    public static final String KEY_EAGLEEYE_DUMP_ENABLE = "EAGLEEYE.DUMP.ENABLE";

    /**
     * Not assigned anywhere in this class; the key constant above it is the same text as the JVM
     * dump property key.
     */
    public static boolean dumpEnable = true;

    public static final String KEY_EAGLEEYE_LISTENER_ENABLE = "EAGLEEYE.LISTENER.ENABLE";
    public static boolean listenerEnable = true;
    public static final String KEY_EAGLEEYE_SCHEDULER_ENABLE = "EAGLEEYE.SCHEDULER.ENABLE";
    public static boolean schedulerEnable = true;
    public static final String KEY_EAGLEEYE_LOGPUSH_ENABLE = "EAGLEEYE.LOGPUSH.ENABLE";
    public static boolean logpushEnable = true;

    private static final String FILTER_REQUEST_CHARSET = "filter.request.charset";

    /**
     * Replaced on each app update, so it becomes null again when the filter.request.charset key is
     * missing or empty.
     */
    public static String filterRequestCharset = null;


    /******************  QPS统计相关配置                             ******************/

    /**
     * 场景缓存Map
     **/
    private static Map<String, String> scenarioMapping = new ConcurrentHashMap<String, String>(SCENARIO_MAX_SIZE);


    /**
     * 是否开启qps统计
     */
    public static final String KEY_ENABLE_RECORD_QPS_STAT = "enable.record.qps.stat";
    /**
     * Effective value read by other code. It is true only when both the global and the app halves
     * are true, and both halves start false, so both sources must enable it.
     */
    public static boolean enableRecordQps = false;
    private static boolean enableRecordQps_global = false;
    private static boolean enableRecordQps_app = false;


    /**
     * 更新QPS的配置
     */
    private static void updateEnableRecordQps() {
        // For example, global true and app false gives false; the app config must also send
        // enable.record.qps.stat=true before recording starts.
        enableRecordQps = enableRecordQps_global && enableRecordQps_app;
        EagleEye.selfLog("[INFO] Set enableRecordQps to " + enableRecordQps);
    }


    /**
     * 获取Dump配置
     */
    private static boolean getDumpConig() {
        String dump = EagleEyeCoreUtils.getSystemProperty(KEY_EAGLEEYE_DUMP_FROM_JVM_PARAM);
        // Case-insensitive, so "TRUE" and "True" enable it; any other text, or a missing property,
        // gives false.
        if (dump != null && dump.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取ttl配置
     */
    private static boolean getTtlConig() {
        // Same rule as the dump flag: only a case-insensitive "true" enables TTL.
        String ttl = EagleEyeCoreUtils.getSystemProperty(KEY_EAGLEEYE_TTL_ENABLE);
        if (ttl != null && ttl.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    private static int getMaxEntryCount() {
        String customEntryCount = EagleEyeCoreUtils.getSystemProperty(KEY_EAGLEEYE_MAX_ENTRY_COUNT);
        // A blank value such as "   " counts as unset and gives 0, the value meaning no custom
        // count was given.
        if (StringUtils.isNotBlank(customEntryCount)) {
            return Integer.valueOf(customEntryCount);
        }
        return 0;
    }



    private static final String KEY_ENABLE_CONVERGENCE = "enableConvergence";
    /**
     * App half of convergence. isEnableConvergence ANDs it with the global half below, and both
     * start false.
     */
    private static boolean enableConvergence = false;

    /**
     * Written only by global updates, and only when the enableConvergence key is present.
     */
    private static boolean enableGlobalConvergence = false; // 全局收敛开关

    /**
     * 是否开启ClusterHistogram
     */
    public static final String KEY_ENABLE_CLUSTER_HISTOGRAM = "enable.cluster.histogram";
    public final static String KEY_ENABLE_DPATH_METRIC = "enable.dpath.metric";
    public final static String KEY_ENABLE_FlOW_TYPE_METRIC = "enable.flowType.metric";

    /**
     * App halves of the three metric switches. Each isEnable... getter ANDs an app half with its
     * global half.
     */
    public static boolean enableClusterHistogram = false;
    public static boolean enableDpathMetric = false;
    public static boolean enableFlowTypeMetric = false;

    /**
     * Global halves. Cluster histogram starts off, while dpath and flow-type start on, so for
     * those two only the app half has to be enabled.
     */
    public static boolean enableGlobalClusterHistogram = false;
    public static boolean enableGlobalDpathMetric = true;
    public static boolean enableGlobalFlowTypeMetric = true;

    /**
     * 是否开启场景统计
     */
    public final static String KEY_ENABLE_SCENARIO_STAT = "enable.scenario.stat";
    /**
     * Scenario statistics start enabled on both halves; either source sending false turns the
     * effective value off.
     */
    public static boolean enableScenario = true;
    private static boolean enableScenario_global = true;
    private static boolean enableScenario_app = true;
    /**
     * 更新Scenario配置
     */
    private static void updateEnableScenario() {
        // AND of the halves: global true and app false gives false.
        enableScenario = enableScenario_global && enableScenario_app;
        EagleEye.selfLog("[INFO] Set enableScenario to " + enableScenario);
    }

    /**
     * Scenario qps是否开启
     */
    public final static String KEY_ENABLE_SCENARIO_QPS_STAT = "enable.scenario.qps.stat";
    /**
     * Scenario QPS starts off on both halves, so both global and app must send true to enable it.
     */
    public static boolean enableScenarioQps = false;
    private static boolean enableScenarioQps_global = false;
    private static boolean enableScenarioQps_app = false;
    private static void updateEnableScenarioQps() {
        enableScenarioQps = enableScenarioQps_global && enableScenarioQps_app;
        EagleEye.selfLog("[INFO] Set enableScenarioQps to " + enableScenarioQps);
    }

    /**
     * rt 分位
     */
    public final static String KEY_ENABLE_RT_DISTRIBUTION = "enable.rt.distribution";
    /**
     * Written only by app updates. An app config without the key resets it to false on every
     * update.
     */
    private static boolean enableRtDistribution = false;
    public final static String KEY_RT_DISTRIBUTION_FOR_ALL = "rt.distribution.for.all";
    /**
     * When true, rtDistribution accepts every call without looking at the configured service set.
     */
    private static boolean rtDistributionForAll = false;
    public final static String KEY_RT_DISTRIBUTION_SERVICE = "rt.distribution.service";
    /**
     * Null until an app update supplies the key, and reset to null by any app update that omits
     * it.
     */
    private static Set<RtDistributionProperty> rtDistributionService = null;
    public final static String KEY_RT_DISTRIBUTION_FAST_MODE = "rt.distribution.fast.mode";
    public final static String KEY_RT_DISTRIBUTION_BUCKET = "rt.distribution.bucket";
    /**
     * 更新rt分位的fast mode
     */
    private static void updateRtDistributionFastMode(boolean fastMode){
        // A static field on RtDistributionProperty, so the fast mode applies to every instance at
        // once.
        RtDistributionProperty.fastMode = fastMode;
    }
    /**
     * Called only from the global branch. It replaces the shared thresholds only when the value
     * contains a comma, so a single number such as "100" leaves the previous thresholds in place.
     */
    private static void updateRtDistributionBucket(String value) {
        if(null == value || value.isEmpty()){
            return;
        }

        if(value.contains(COMMA_SEPARATOR)){
            // Tokens are not trimmed: "10, 50" makes parseInt fail on " 50". The exception reaches
            // updateConfig's catch, which then skips the rest of that global update.
            String[] array = value.split(COMMA_SEPARATOR);
            int[] bucketThresholds = new int[array.length];
            for(int i=0; i<array.length; i++){
                // Worked case: "10,50,200" becomes the array {10, 50, 200} in the same order.
                bucketThresholds[i] = Integer.parseInt(array[i]);
            }

            // The whole array reference is swapped rather than filled in place, so a reader sees
            // either the old array or the complete new one.
            EagleEyeCoreUtils.bucketThresholds = bucketThresholds;
        }
    }
    /**
     * Builds the lookup key from the context before checking any switch. It returns true only when
     * distribution is enabled and either all calls are included or the key is in the configured
     * set. Set membership relies on RtDistributionProperty's equals and hashCode.
     */
    public static boolean rtDistribution(RpcContext_inner ctx){
        if(null==ctx){
            return false;  //没有ctx 则不支持
        }

        RtDistributionProperty rtDistributionProperty = null;
        // 类型 5 带 callBackMsg, 类型 0 与 90 按 traceName, 其余按服务与方法
        if(ctx.getRpcType() == 5) {
            // Type 5 keys on service, method and callback message, so two callbacks with different
            // messages count as different services.
            rtDistributionProperty = new RtDistributionProperty(ctx.serviceName,ctx.methodName,ctx.callBackMsg);
        }else if(ctx.getRpcType() == 0 || ctx.getRpcType() == 90){
            rtDistributionProperty = new RtDistributionProperty(ctx.traceName);
        }else {
            rtDistributionProperty = new RtDistributionProperty(ctx.serviceName,ctx.methodName);
        }

        //全局开关判断
        if(!enableRtDistribution){
            // The app-level master switch is checked first, so rtDistributionForAll and the
            // service set have no effect while it is false.
            return false;
        }

        //对所有的
        if(rtDistributionForAll){
            return true;
        }

        //指定服务判断
        else if(rtDistributionService != null && rtDistributionService.contains(rtDistributionProperty)){
            // Only calls whose service, method or trace name match a parsed entry from
            // rt.distribution.service pass here.
            return true;
        }

        return false;
    }

    /**
     * 是否强制使用全局采样率
     */
    public static final String KEY_SAMPLE_FORCE = "sample.force";
    /**
     * Set together with globalSample, and only when a global config supplies a sample value.
     */
    private static volatile boolean globalSampleForce = false;
    /**
     * App sampling interval value : Null means the global one is used
     */
    private static volatile Integer appSample = null;
    /**
     * Starts at 1 and is replaced only by a global config that contains a parseable sample.
     */
    private static volatile Integer globalSample = 1;

    /**
     * 采样率
     */
    public static final String KEY_SAMPLE = "sample";

    /**
     * Chooses the sampling interval in this order: a forced global value, then the app value if
     * there is one, then the global value. For example, global 10 without force and app 100 gives
     * 100; the same values with force gives 10; app removed gives 10.
     */
    private static void updateSample() {
        if (globalSampleForce) {
            EagleEye.setSamplingIntervalHighPriority(globalSample);
            EagleEye.selfLog("[INFO] Force the sample to " + globalSample);
        } else {
            if (appSample != null) {
                EagleEye.setSamplingIntervalHighPriority(appSample);
                EagleEye.selfLog("[INFO] Set sample with app sample: " + appSample);
            } else {
                EagleEye.setSamplingIntervalHighPriority(globalSample);
                EagleEye.selfLog("[INFO] Set sample with global sample: " + globalSample);
            }
        }
    }

    /**
     * 是否需要在Header传递TraceId
     */
    public static final String KEY_ADD_HEADER_ENABLE = "add.header.enable";
    /**
     * Effective header switch, recomputed by updateAddHeaderEnable from the two nullable halves
     * below.
     */
    public static boolean addHeaderEnable = false;
    /**
     * Null means the global config did not mention the key. It is overwritten on every global
     * update, so omitting the key returns the decision to the app side.
     */
    private static Boolean addHeaderEnableGlobal = null;
    /**
     * Null means the app config did not mention the key; it is overwritten on every app update.
     */
    private static Boolean addHeaderEnableApp = null;

    /**
     * The outcome is true only when at least one half is true and neither half is false. Examples:
     * global null with app true gives true; global true with app null gives true; global true with
     * app false gives false; both null gives false.
     */
    private static void updateAddHeaderEnable() {
        if (addHeaderEnableGlobal == null) {
            if (addHeaderEnableApp == null) {
                addHeaderEnable = false;
            } else {
                if (addHeaderEnableApp) {
                    addHeaderEnable = true;
                } else {
                    addHeaderEnable = false;
                }
            }
        } else {
            if (addHeaderEnableGlobal) {
                if (addHeaderEnableApp == null) {
                    addHeaderEnable = true;
                } else {
                    if (addHeaderEnableApp) {
                        addHeaderEnable = true;
                    } else {
                        addHeaderEnable = false;
                    }
                }
            } else {
                addHeaderEnable = false;
            }
        }
        EagleEye.selfLog("[INFO] Update addHeaderEnable:" + addHeaderEnable + ".");
    }


    /**
     * url list need to add a header.
     */
    public static final String KEY_URL_LIST_NEED_TO_ADD_HEADER = "url.list.need.to.add.header";
    /**
     * Union of the global and app URL lists, rebuilt by updateUrlListNeedToAddHeader on every
     * update from either source.
     */
    public static Set<String> urlListNeedToAddHeader = new HashSet<String>();

    private static Set<String> urlListNeedToAddHeaderGlobal = null;
    private static Set<String> urlListNeedToAddHeaderApp = null;

    /**
     * Builds a new set and swaps the reference, so code iterating the previous set is never
     * affected by the rebuild. Entries are kept exactly as split, with no trimming.
     */
    public static void updateUrlListNeedToAddHeader() {
        Set<String> urlListNeedToAddHeaderTemp = new HashSet<String>();
        if (urlListNeedToAddHeaderGlobal != null) {
            urlListNeedToAddHeaderTemp.addAll(urlListNeedToAddHeaderGlobal);
        }
        if (urlListNeedToAddHeaderApp != null) {
            urlListNeedToAddHeaderTemp.addAll(urlListNeedToAddHeaderApp);
        }
        urlListNeedToAddHeader = urlListNeedToAddHeaderTemp;

        EagleEye.selfLog("[INFO] Update urlListNeedToAddHeader:" + urlListNeedToAddHeader + ".");
    }

    /**
     * Default awake interval time :
     * - Awake policy is valid only when the value <= DEFAULT_AWAKE_INTERVAL
     */
    public static int DEFAULT_AWAKE_INTERVAL = 1;
    /**
     * Decide whether enable awake strategy or not, and the default value is {@code true}
     */
    private static boolean awakeStrategyEnable = true;
    /**
     * Configuration key represent the awake interval time
     */
    private static final String KEY_AWAKE_INTERVAL = "flush.interval";
    /**
     * Default value : <code>DEFAULT_AWAKE_INTERVAL</code>
     */
    private static int awakeInterval = DEFAULT_AWAKE_INTERVAL;

    /**
     * 是否开启Scenario qps的临时统计
     */
    public final static String KEY_IS_TEMPORARY_SCENARIO_STAT_ENABLE = "temporary.scenario.stat.enable";
    /**
     * Effective flag. Both halves start true, and either source sending false turns it off.
     */
    public static boolean isTemporaryScenarioStatEnable = true;
    private static boolean isTemporaryScenarioStatEnable_app = true;
    private static boolean isTemporaryScenarioStatEnable_global = true;
    private static void updateIsTemporaryScenarioStatEnable() {
        // AND of the halves; a source that omits the key keeps its previous half.
        isTemporaryScenarioStatEnable = isTemporaryScenarioStatEnable_app && isTemporaryScenarioStatEnable_global;
        EagleEye.selfLog("[INFO] Set isTemporaryScenarioStatEnable to " + isTemporaryScenarioStatEnable);
    }


    /**
     * 是否开启 Health Check
     */
    public static boolean isHealthCheckEnable = false;

    public static String edasHealthCheckURI = "/edas_default_health_check.htm";

    /**
     * 是否在接口返回错误时统计业务码Qps
     */
    public final static String KEY_ENABLE_BIZ_CODE_STAT_WHEN_RESULT_RPC_ERROR = "enable.biz.code.stat.when.result.rpc.error";
    /**
     * True only when both halves are true. Each half is reassigned on every update from its
     * source, defaulting to true when the key is absent.
     */
    public static boolean enableBizCodeStatWhenResultRpcError = true;
    private static boolean enableBizCodeStatWhenResultRpcErrorForApp = true;
    private static boolean enableBizCodeStatWhenResultRpcErrorForGlobal = true;
    /**
     * 是否所有都统计 Qps
     */
    public final static String KEY_ALL_BIZ_CODE_STAT_WHEN_RESULT_RPC_ERROR = "all.biz.code.stat.when.result.rpc.error";
    /**
     * Comes only from the app half; global configs do not change it.
     */
    public static boolean allBizCodeStatWhenResultRpcError = true;
    private static boolean allBizCodeStatWhenResultRpcErrorForApp = true;
    /**
     * 需要精确统计Qps的业务码
     */
    public final static String KEY_LIST_BIZ_CODE_STAT_WHEN_RESULT_RPC_ERROR = "list.biz.code.stat.when.result.rpc.error";
    /**
     * Union of the app and global code lists, swapped in as a new set by updateBizCodeConfig.
     */
    public static Set<String> listBizCodeStatWhenResultRpcError = new HashSet<String>();
    private static Set<String> listBizCodeStatWhenResultRpcErrorForApp = new HashSet<String>();
    private static Set<String> listBizCodeStatWhenResultRpcErrorForGlobal = new HashSet<String>();

    /**
     * 当业务发生错误的时候是否统计业务码Qps
     */
    public final static String KEY_ENABLE_BIZ_CODE_STAT_WHEN_RESULT_FAILED = "enable.biz.code.stat.when.result.failed";
    /**
     * Same AND rule as the RPC-error switch, applied to failed business results.
     */
    public static boolean enableBizCodeStatWhenResultFailed = true;
    private static boolean enableBizCodeStatWhenResultFailedForApp = true;
    private static boolean enableBizCodeStatWhenResultFailedForGlobal = true;
    /**
     * 是否对所有业务错误码统计QPS
     */
    public final static String KEY_ALL_BIZ_CODE_STAT_WHEN_RESULT_FAILED = "all.biz.code.stat.when.result.failed";
    /**
     * Starts false, unlike the RPC-error counterpart, and like it is driven only by the app side.
     */
    public static boolean allBizCodeStatWhenResultFailed = false;
    private static boolean allBizCodeStatWhenResultFailedForApp = false;
    /**
     * 需要对那些业务错误码统计Qps
     */
    public final static String KEY_LIST_BIZ_CODE_STAT_WHEN_RESULT_FAILED = "list.biz.code.stat.when.result.failed";
    /**
     * Union of the app and global failed-result code lists.
     */
    public static Set<String> listBizCodeStatWhenResultFailed = new HashSet<String>();
    private static Set<String> listBizCodeStatWhenResultFailedForApp = new HashSet<String>();
    private static Set<String> listBizCodeStatWhenResultFailedForGlobal = new HashSet<String>();

    /**
     * bizCode配置更新
     */
    private static void updateBizCodeConfig() {
        // Both enable flags are ANDs of their halves, both all flags copy the app half alone, and
        // both lists are unions. New sets are built and swapped in each time, so readers never see
        // a half-filled set.
        enableBizCodeStatWhenResultRpcError = enableBizCodeStatWhenResultRpcErrorForApp && enableBizCodeStatWhenResultRpcErrorForGlobal;
        EagleEye.selfLog("Update enableBizCodeStatWhenResultRpcError:" + enableBizCodeStatWhenResultRpcError);
        allBizCodeStatWhenResultRpcError = allBizCodeStatWhenResultRpcErrorForApp;
        EagleEye.selfLog("Update allBizCodeStatWhenResultRpcError:" + allBizCodeStatWhenResultRpcError);
        Set<String> listBizCodeStatWhenResultRpcErrorTemp = new HashSet<String>();
        // The app and global halves are never null here, because parseSetConfig is given a fresh
        // empty set as its default for these keys.
        listBizCodeStatWhenResultRpcErrorTemp.addAll(listBizCodeStatWhenResultRpcErrorForApp);
        listBizCodeStatWhenResultRpcErrorTemp.addAll(listBizCodeStatWhenResultRpcErrorForGlobal);
        listBizCodeStatWhenResultRpcError = listBizCodeStatWhenResultRpcErrorTemp;
        EagleEye.selfLog("Update listBizCodeStatWhenResultRpcError:" + listBizCodeStatWhenResultRpcErrorTemp);

        enableBizCodeStatWhenResultFailed = enableBizCodeStatWhenResultFailedForApp && enableBizCodeStatWhenResultFailedForGlobal;
        EagleEye.selfLog("Update enableBizCodeStatWhenResultFailed:" + enableBizCodeStatWhenResultFailed);
        allBizCodeStatWhenResultFailed = allBizCodeStatWhenResultFailedForApp;
        EagleEye.selfLog("Update allBizCodeStatWhenResultFailed:" + allBizCodeStatWhenResultFailed);
        Set<String> listBizCodeStatWhenResultFailedTemp = new HashSet<String>();
        listBizCodeStatWhenResultFailedTemp.addAll(listBizCodeStatWhenResultFailedForApp);
        listBizCodeStatWhenResultFailedTemp.addAll(listBizCodeStatWhenResultFailedForGlobal);
        listBizCodeStatWhenResultFailed = listBizCodeStatWhenResultFailedTemp;
        EagleEye.selfLog("Update listBizCodeStatWhenResultFailed:" + listBizCodeStatWhenResultFailedTemp);
    }

    /**
     * 是否开启SourceDetail统计
     */
    public static boolean enableSourceDetail = true;
    /**
     * Written on every app update, defaulting to true when the key is absent.
     */
    public static final String KEY_ENABLE_SOURCE_DETAIL = "enable.source.detail";
    /**
     * Read in updateConfig, which passes the value to ScenarioConfig.dynamicallyEnhance on app
     * updates.
     */
    public static final String KEY_DYNAMICALLY_ENHANCE = "dynamically.enhance";

    /**
     * 是否开启消息的时延统计
     */
    public final static String KEY_ENABLE_MESSAGE_DELAY_STAT = "enable.message.delay.stat";
    /**
     * Effective message-delay flag. It is an OR of the halves, so either source can turn it on.
     */
    public static boolean enableMessageDelayStat = false;
    private static boolean enableMessageDelayStat_global = false;
    private static boolean enableMessageDelayStat_app = false;

    /**
     * 更新enableMessageDelayStat配置
     */
    private static void updateEnableMessageDelayStat() {
        // Both halves are reassigned on every update with a default of false, so a source whose
        // config lacks the key switches its half off. For example, global true and app false gives
        // true.
        enableMessageDelayStat = enableMessageDelayStat_global || enableMessageDelayStat_app;
        EagleEye.selfLog("[INFO] Set enableMessageDelayStat to " + enableMessageDelayStat);
    }


    /**
     * 是否包含上游发送过来的userdata
     */
    public final static String KEY_UPSTREAM_USER_DATA = "upstream.userdata";
    /**
     * Effective set read by isUpstreamUserData; it is the union of the global and app sets.
     */
    private static Set<String> upstreamUserDataSet = new HashSet<String>();
    /**
     * Null when the last global config lacked the key; the union step then simply adds nothing
     * from it.
     */
    private static Set<String> upstreamUserDataSetGlobal = null;
    private static Set<String> upstreamUserDataSetApp = null;
    /**
     * update upstream userdata config
     */
    private static void updateUpstreamUserDataSet() {
        // A new set is built and swapped in, so a concurrent contains call sees either the old
        // union or the new one.
        Set<String> upstreamUserDataSetTemp = new HashSet<String>();
        if (upstreamUserDataSetGlobal != null) {
            upstreamUserDataSetTemp.addAll(upstreamUserDataSetGlobal);
        }
        if (upstreamUserDataSetApp != null) {
            upstreamUserDataSetTemp.addAll(upstreamUserDataSetApp);
        }
        upstreamUserDataSet = upstreamUserDataSetTemp;

        EagleEye.selfLog("[INFO] Update upstreamUserDataSet:" + upstreamUserDataSet + ".");
    }

    /**
     * 日志格式版本
     */
    public final static String KEY_LOG_FORMAT_VERSION = "log.format.version";
    /**
     * Compared with equals, so only the exact lowercase "v2" selects the v2 format.
     */
    private static final String VALUE_LOG_FORMAT_VERSION_2 = "v2";
    public static boolean isV2LogFormat = false;
    /**
     * Null means the key was absent or empty in the last global config.
     */
    private static Boolean isV2LogFormatGlobal = null;
    private static Boolean isV2LogFormatApp = null;

    /**
     * A non-null app value wins, then the global value, otherwise false. Example: global "v2" and
     * app "v1" gives false; global "v2" with the app key missing gives true.
     */
    private static void updateLogFormatVersion() {
        if (isV2LogFormatApp == null) {
            if (isV2LogFormatGlobal == null){
                isV2LogFormat = false;
                EagleEye.selfLog("[INFO] Update isV2LogFormat: false" + ", isV2LogFormatApp:" + isV2LogFormatApp + ", isV2LogFormatGlobal:" + isV2LogFormatGlobal);
            } else {
                isV2LogFormat = isV2LogFormatGlobal;
                EagleEye.selfLog("[INFO] Update isV2LogFormat:" + isV2LogFormatGlobal + ", isV2LogFormatApp:" + isV2LogFormatApp + ", isV2LogFormatGlobal:" + isV2LogFormatGlobal);
            }
        } else {
            isV2LogFormat = isV2LogFormatApp;
            EagleEye.selfLog("[INFO] Update isV2LogFormat:" + isV2LogFormatApp + ", isV2LogFormatApp:" + isV2LogFormatApp + ", isV2LogFormatGlobal:" + isV2LogFormatGlobal);
        }
    }

    // second level push config
    public final static String KEY_SECOND_LEVEL_PUSH_ENABLE = "second.level.push.enable";
    /**
     * Read only in the app branch, where each entry has the form idc-url.
     */
    public final static String KEY_MQTT_BROKER_URL = "mqtt.broker.url";
    public final static String KEY_SECOND_LEVEL_TRACES = "second.level.traces";
    public final static String KEY_SECOND_LEVEL_SERVICES = "second.level.services";

    /**
     * dump log with class or not
     */
    public final static String KEY_ENABLE_DUMP_WITH_CLASS = "enable.dump.with.class";
    /**
     * Written on every app update; it returns to false when the key is absent.
     */
    public static boolean enableDumpWithClass = false;

    /**
     * 是否采用V6最终的traceId策略
     */
    public final static String KEY_ENABLE_FINAL_TRACEID_STRATEGY = "traceId.v6.final.strategy.enable";
    /**
     * Written by both global and app updates with a default of false. The source that updated last
     * decides, and a source that omits the key turns it off.
     */
    public static volatile boolean enableFinalTraceIdStrategyOfV6 = false;

    public static boolean isFinalTraceIdStrategyEnable() {
        return enableFinalTraceIdStrategyOfV6;
    }

    /**
     * Entry point for app-level config text. The same Properties object is then passed to
     * EpmSwitch and ScenarioConfig. Null or empty text still runs the full update with an empty
     * Properties, which resets the app values that have defaults, such as the app sample and the
     * awake interval.
     */
    public static void updateAppConfig(String config) {
        Properties prop = str2Prop(config);
        updateConfig(prop, false);
        EpmSwitch.updateAppConfig(prop);
        ScenarioConfig.updateConfig(prop, false);
    }

    /**
     * Global counterpart of updateAppConfig. It runs the same parse and then the global branch of
     * updateConfig.
     */
    public static void updateGlobalConfig(String config) {
        Properties prop = str2Prop(config);
        updateConfig(prop, true);
        EpmSwitch.updateGlobalConfig(prop);
        ScenarioConfig.updateConfig(prop, true);
    }

    public static void updateLogChainConfig(String config){
        // Passes the raw config together with the local IP address to ScenarioConfig; nothing is
        // parsed here.
        ScenarioConfig.updateLogChainConfig(config, EagleEye.LOCAL_IP_ADDRESS);
    }

    public static void updateLogChainSwitch(String config){
        // The raw switch text is stored before initLogChainSwitcher is called.
        ScenarioConfig.logchainSwitcher = config;
        ScenarioConfig.initLogChainSwitcher();
    }

    /**
     * update app rule for scenario
     */
    public static void updateAppRuleConfig(String config) {
        // Delegates with shouldSleep true; the false flag passed further down marks these as app
        // rules.
        updateAppRuleConfig(config, true);
    }

    public static void updateAppRuleConfig(String config, boolean shouldSleep) {
        ScenarioConfig.updateRuleConfig(config, false, EagleEye.LOCAL_IP_ADDRESS, shouldSleep);
    }

    /**
     * update global rule for scenario
     */
    public static void updateGlobalRuleConfig(String config) {
        // Delegates with shouldSleep true; the true flag passed further down marks these as global
        // rules.
        updateGlobalRuleConfig(config, true);
    }

    public static void updateGlobalRuleConfig(String config, boolean shouldSleep) {
        ScenarioConfig.updateRuleConfig(config, true, EagleEye.LOCAL_IP_ADDRESS, shouldSleep);
    }

    /**
     * Synchronized on the class, so app and global updates never interleave. Every key is parsed
     * first; after that only one branch writes its half and recomputes the effective values. Each
     * branch sits in its own try, so a failure skips that branch's remaining assignments, yet
     * EagleEyeConfigServer still receives the properties. Online code and scenario parsing run for
     * both sources.
     */
    private synchronized static void updateConfig(Properties prop, boolean isGlobal) {
        // online code
        processOnlineCodeConfig(prop, isGlobal);

        // Scenario Config
        parseScenarioConfig(prop);

        // Null when the key is missing or not an integer. Null means the global sample stays as it
        // was, or, on the app side, that the global value is used.
        Integer sample = parseIntegerConfig(prop, KEY_SAMPLE, null);
        // Applied only together with a global sample. A global config carrying sample.force but no
        // sample changes nothing.
        Boolean globalSampleForceConfig = parseBooleanConfig(prop, KEY_SAMPLE_FORCE, false);

        // awake interval
        int awakeIntervalFromCfg = parseIntConfig(prop, KEY_AWAKE_INTERVAL, DEFAULT_AWAKE_INTERVAL);
        // Values below the default are raised to it: with the default of 1, a configured 0 or -5
        // becomes 1.
        if (awakeIntervalFromCfg < DEFAULT_AWAKE_INTERVAL) {
            EagleEye.selfLog("[WARN] flushInterval is illegal:" + awakeIntervalFromCfg + ", force to:" + DEFAULT_AWAKE_INTERVAL);
            awakeIntervalFromCfg = DEFAULT_AWAKE_INTERVAL;
        }

        // Dump Config
        boolean dump = parseBooleanConfig(prop, KEY_DUMP, false);
        // Read from the literal key "logDump" and defaulting to true, so an app update without the
        // key turns log dump back on.
        boolean logDumpEnable = parseBooleanConfig(prop, "logDump", true);
        // Defaults to true when absent, so the JVM dump flag takes effect again unless the app
        // config disables it.
        boolean enableDumpConfigFromJvmFromCfg = parseBooleanConfig(prop, KEY_ENABLE_DUMP_CONFIG_FROM_JVM, true);

        //EnableConvergenceConfig
        Boolean enableConvergenceCfg = parseBooleanConfig(prop, KEY_ENABLE_CONVERGENCE, null);
        //TemporaryScenarioConfig
        Boolean temporaryScenarioStatEnable = parseBooleanConfig(prop, KEY_IS_TEMPORARY_SCENARIO_STAT_ENABLE, null);

        // These Boolean settings default to null, and null means the key was absent, so the
        // matching half keeps its previous value. The primitive-default settings further down are
        // instead reset on every update.
        Boolean enableRecordQpsFromCfg = parseBooleanConfig(prop, KEY_ENABLE_RECORD_QPS_STAT, null);

        Boolean enableClusterHistogramFromCfg = parseBooleanConfig(prop, KEY_ENABLE_CLUSTER_HISTOGRAM, null);
        Boolean enableDpathMetricFromCfg = parseBooleanConfig(prop, KEY_ENABLE_DPATH_METRIC, null);
        Boolean enableFlowTypeMetricFromCfg = parseBooleanConfig(prop, KEY_ENABLE_FlOW_TYPE_METRIC, null);


        //场景统计
        Boolean enableScenarioFromCfg = parseBooleanConfig(prop, KEY_ENABLE_SCENARIO_STAT, null);
        Boolean enableScenarioQpsFromCfg = parseBooleanConfig(prop, KEY_ENABLE_SCENARIO_QPS_STAT, null);

        //Filter Request Charset
        String filterRequestCharsetFromCfg = parseStringConfig(prop, FILTER_REQUEST_CHARSET, null);

        //Add EagleEye Header
        Boolean addHeaderEnableFromCfg = parseBooleanConfig(prop, KEY_ADD_HEADER_ENABLE, null);

        //needs to add EagleEye Header.
        Set<String> urlListNeedToAddHeaderFromCfg = parseSetConfig(prop, KEY_URL_LIST_NEED_TO_ADD_HEADER, null);

        //rt 分位时延

        Boolean enableRtDistributionFromCfg = parseBooleanConfig(prop, KEY_ENABLE_RT_DISTRIBUTION, false);
        // Defaulting to false means an app config without the key turns the all-calls mode off.
        Boolean rtDistributionForAllFromCfg = parseBooleanConfig(prop, KEY_RT_DISTRIBUTION_FOR_ALL, false);
        Boolean rtDistributionFastModeFromCfg = parseBooleanConfig(prop, KEY_RT_DISTRIBUTION_FAST_MODE, false);
        // Null when the key is absent; the app branch then clears the service set.
        Set<RtDistributionProperty> rtDistributionServiceFromCfg = parseRtDistributionProperty(prop, KEY_RT_DISTRIBUTION_SERVICE, null);
        // Null when absent or empty, in which case updateRtDistributionBucket leaves the
        // thresholds unchanged.
        String rtDistributionBucketCfg = parseStringConfig(prop, KEY_RT_DISTRIBUTION_BUCKET, null);

        // BizCodeStat
        boolean enableBizCodeStatWhenResultRpcErrorFromCfg = parseBooleanConfig(prop,
                KEY_ENABLE_BIZ_CODE_STAT_WHEN_RESULT_RPC_ERROR, true);
        // Defaults to true, so all RPC-error business codes are counted unless the app config
        // limits them.
        boolean allBizCodeStatWhenResultRpcErrorFromCfg = parseBooleanConfig(prop,
                KEY_ALL_BIZ_CODE_STAT_WHEN_RESULT_RPC_ERROR, true);
        // A fresh empty set is the default, so the stored list half is never null.
        Set<String> listBizCodeStatWhenResultRpcErrorFromCfg = parseSetConfig(prop,
                KEY_LIST_BIZ_CODE_STAT_WHEN_RESULT_RPC_ERROR, new HashSet<String>());
        boolean enableBizCodeStatWhenResultFailedFromCfg = parseBooleanConfig(prop,
                KEY_ENABLE_BIZ_CODE_STAT_WHEN_RESULT_FAILED, true);
        // Defaults to false, so only listed codes are counted for failed results unless the app
        // enables all.
        boolean allBizCodeStatWhenResultFailedFromCfg = parseBooleanConfig(prop,
                KEY_ALL_BIZ_CODE_STAT_WHEN_RESULT_FAILED, false);
        Set<String> listBizCodeStatWhenResultFailedFromCfg = parseSetConfig(prop,
                KEY_LIST_BIZ_CODE_STAT_WHEN_RESULT_FAILED, new HashSet<String>());


        // whether enable sourceDetailStat or not
        boolean enableSourceDetailFromCfg = parseBooleanConfig(prop, KEY_ENABLE_SOURCE_DETAIL, true);
        // whether enhance dynamically or not
        boolean dynamicallyEnhanceFromCfg = parseBooleanConfig(prop, KEY_DYNAMICALLY_ENHANCE, false);

        //MessageDelayStatConfig
        boolean enableMessageDelayStatFromCfg = parseBooleanConfig(prop, KEY_ENABLE_MESSAGE_DELAY_STAT, false);

        // upstream userDataSet
        Set<String> upstreamUserDataSetGlobalFromCfg = parseSetConfig(prop, KEY_UPSTREAM_USER_DATA, null);

        // log format version config
        String logFormatVersionFromCfg = parseStringConfig(prop, KEY_LOG_FORMAT_VERSION, null);

        // dump with class name
        boolean enableDumpWithClassFromCfg = parseBooleanConfig(prop, KEY_ENABLE_DUMP_WITH_CLASS, false);

        // 是否采用最终的traceId策略
        boolean enableFinalTraceIdStrategyOfV6FromCfg = parseBooleanConfig(prop, KEY_ENABLE_FINAL_TRACEID_STRATEGY, false);


        // Global configs reach only the global halves; app-only settings such as dump, rt
        // distribution, awake interval and second-level push are not written here.
        if (isGlobal) {
            try {
                // Global Config
                if (temporaryScenarioStatEnable != null) {
                    // Assigned only when the key was present, so a global config without it keeps
                    // the previous global half.
                    isTemporaryScenarioStatEnable_global = temporaryScenarioStatEnable;
                    updateIsTemporaryScenarioStatEnable();
                }
                // Writes the global half; the app half is written separately in the app branch.
                if (enableConvergenceCfg != null) {
                    enableGlobalConvergence = enableConvergenceCfg;
                }
                if (enableRecordQpsFromCfg != null) {
                    enableRecordQps_global = enableRecordQpsFromCfg;
                    updateEnableRecordQps();
                }
                if (enableScenarioFromCfg != null) {
                    enableScenario_global = enableScenarioFromCfg;
                    updateEnableScenario();
                }
                if (enableScenarioQpsFromCfg != null) {
                    enableScenarioQps_global = enableScenarioQpsFromCfg;
                    updateEnableScenarioQps();
                }
                if (enableClusterHistogramFromCfg != null) {
                    enableGlobalClusterHistogram = enableClusterHistogramFromCfg;
                }
                if (enableDpathMetricFromCfg != null) {
                    enableGlobalDpathMetric = enableDpathMetricFromCfg;
                }
                if (enableFlowTypeMetricFromCfg != null) {
                    enableGlobalFlowTypeMetric = enableFlowTypeMetricFromCfg;
                }

                // Sample and force are applied together, so an earlier force stays in effect until
                // a later global sample arrives.
                if (sample != null) {
                    globalSample = sample;
                    globalSampleForce = globalSampleForceConfig;
                    updateSample();
                }

                // Assigned even when null, so a global config that drops the key hands the
                // decision to the app value.
                addHeaderEnableGlobal = addHeaderEnableFromCfg;
                updateAddHeaderEnable();

                // A missing key stores null, which removes the global entries from the union.
                urlListNeedToAddHeaderGlobal = urlListNeedToAddHeaderFromCfg;
                updateUrlListNeedToAddHeader();

                // The bucket thresholds come only from global config; the app branch never sets
                // them.
                updateRtDistributionBucket(rtDistributionBucketCfg);
                EagleEye.selfLog("[INFO] Set rtDistributionBucket: "+ rtDistributionBucketCfg);

                // Only the enable flags and lists have global halves; the all flags are taken from
                // the app side alone.
                enableBizCodeStatWhenResultRpcErrorForGlobal = enableBizCodeStatWhenResultRpcErrorFromCfg;

                listBizCodeStatWhenResultRpcErrorForGlobal = listBizCodeStatWhenResultRpcErrorFromCfg;
                enableBizCodeStatWhenResultFailedForGlobal = enableBizCodeStatWhenResultFailedFromCfg;

                listBizCodeStatWhenResultFailedForGlobal = listBizCodeStatWhenResultFailedFromCfg;

                // Must run after all four global halves are stored, because it reads every half at
                // once.
                updateBizCodeConfig();


                // Reset on every global update; the default false means the app half alone decides
                // when the key is absent.
                enableMessageDelayStat_global = enableMessageDelayStatFromCfg;
                updateEnableMessageDelayStat();

                upstreamUserDataSetGlobal = upstreamUserDataSetGlobalFromCfg;
                updateUpstreamUserDataSet();

                // Exactly "v2" gives true, any other non-empty text gives false, and absent or
                // empty gives null, which defers to the app value.
                if (null != logFormatVersionFromCfg && !logFormatVersionFromCfg.isEmpty()) {
                    if (VALUE_LOG_FORMAT_VERSION_2.equals(logFormatVersionFromCfg)){
                        isV2LogFormatGlobal = true;
                    } else {
                        isV2LogFormatGlobal = false;
                    }
                } else {
                    isV2LogFormatGlobal = null;
                }
                updateLogFormatVersion();

                // Shared with the app branch; the last update from either source wins.
                enableFinalTraceIdStrategyOfV6 = enableFinalTraceIdStrategyOfV6FromCfg;

            } catch (Throwable e) {
                // Logged and swallowed, so the caller cannot tell that part of the global update
                // was skipped.
                EagleEye.selfLog("[ERROR] Fail to update global config.", e);
            }
        } else {
            // App configs write the app halves plus the settings that only the app side controls.
            try {
                if (temporaryScenarioStatEnable != null) {
                    isTemporaryScenarioStatEnable_app = temporaryScenarioStatEnable;
                    updateIsTemporaryScenarioStatEnable();
                }
                if (enableRecordQpsFromCfg != null) {
                    enableRecordQps_app = enableRecordQpsFromCfg;
                    updateEnableRecordQps();
                }
                if (enableConvergenceCfg != null) {
                    enableConvergence = enableConvergenceCfg;
                }
                if (enableScenarioFromCfg != null) {
                    enableScenario_app = enableScenarioFromCfg;
                    updateEnableScenario();
                }
                if (enableScenarioQpsFromCfg != null) {
                    enableScenarioQps_app = enableScenarioQpsFromCfg;
                    updateEnableScenarioQps();
                }
                if (enableClusterHistogramFromCfg != null) {
                    enableClusterHistogram = enableClusterHistogramFromCfg;
                }
                if (enableDpathMetricFromCfg != null) {
                    enableDpathMetric = enableDpathMetricFromCfg;
                }
                if (enableFlowTypeMetricFromCfg != null) {
                    enableFlowTypeMetric = enableFlowTypeMetricFromCfg;
                }

                // Assigned even when null, so an app config without a sample falls back to the
                // global sample on the next updateSample.
                appSample = sample;
                updateSample();

                // The interval was clamped earlier to at least DEFAULT_AWAKE_INTERVAL.
                awakeInterval = awakeIntervalFromCfg;
                EagleEye.selfLog("[INFO] Set awakeInterval: " + awakeIntervalFromCfg);
                // The awake strategy stays enabled only at the default interval. For example,
                // flush.interval=5 turns it off and 1 turns it on.
                if (awakeIntervalFromCfg > DEFAULT_AWAKE_INTERVAL) {
                    awakeStrategyEnable = false;
                    EagleEye.selfLog("[INFO] Set isAwakeStrategyEnable to false.");
                } else {
                    awakeStrategyEnable = true;
                    EagleEye.selfLog("[INFO] Set isAwakeStrategyEnable to true.");
                }

                // Only a true value is written, so a later app config with dump=false or without
                // the key does not clear it.
                if (dump) {
                    EagleEyeConfig.dump = dump;
                    EagleEye.selfLog("[INFO] Update App dump:" + dump + ".");
                }

                // The log-dump switch is applied on every app update, and the default true applies
                // when the key is absent.
                EagleEye.setLogDumpEnabled(logDumpEnable);
                EagleEyeConfig.enableDumpConfigFromJvm = enableDumpConfigFromJvmFromCfg;
                EagleEye.selfLog("[INFO] Update App enableDumpConfigFromJvm:" + enableDumpConfigFromJvm + ".");

                // Null when the key is absent or empty.
                EagleEyeConfig.filterRequestCharset = filterRequestCharsetFromCfg;

                addHeaderEnableApp = addHeaderEnableFromCfg;
                updateAddHeaderEnable();

                urlListNeedToAddHeaderApp = urlListNeedToAddHeaderFromCfg;
                updateUrlListNeedToAddHeader();

                // These three fields are replaced on every app update, so an app config missing a
                // key resets that part of the distribution rule.
                enableRtDistribution = enableRtDistributionFromCfg;
                EagleEye.selfLog("[INFO] Update App enableRtDistribution:"+ enableRtDistribution + ".");
                rtDistributionForAll = rtDistributionForAllFromCfg;
                EagleEye.selfLog("[INFO] Update App rtDistributionForAll:"+ rtDistributionForAll + ".");
                // Null here means no named services match; only rtDistributionForAll can then
                // accept calls.
                rtDistributionService = rtDistributionServiceFromCfg;
                EagleEye.selfLog("[INFO] Update App rtDistributionService:"+ rtDistributionService + ".");

                // Fast mode is reset to false when the key is absent.
                updateRtDistributionFastMode(rtDistributionFastModeFromCfg);
                EagleEye.selfLog("[INFO] Update App rtDistributionFastMode:"+ rtDistributionFastModeFromCfg + ".");

                // All six app halves are stored before updateBizCodeConfig reads them together.
                enableBizCodeStatWhenResultRpcErrorForApp = enableBizCodeStatWhenResultRpcErrorFromCfg;
                allBizCodeStatWhenResultRpcErrorForApp = allBizCodeStatWhenResultRpcErrorFromCfg;
                listBizCodeStatWhenResultRpcErrorForApp = listBizCodeStatWhenResultRpcErrorFromCfg;
                enableBizCodeStatWhenResultFailedForApp = enableBizCodeStatWhenResultFailedFromCfg;
                allBizCodeStatWhenResultFailedForApp = allBizCodeStatWhenResultFailedFromCfg;
                listBizCodeStatWhenResultFailedForApp = listBizCodeStatWhenResultFailedFromCfg;
                updateBizCodeConfig();

                // update enableSourceDetail and dynamicallyEnhance
                enableSourceDetail = enableSourceDetailFromCfg;
                EagleEye.selfLog("[INFO] Update enableSourceDetail:" + enableSourceDetail + ".");
                // The value is written into ScenarioConfig rather than kept in this class.
                ScenarioConfig.dynamicallyEnhance = dynamicallyEnhanceFromCfg;
                EagleEye.selfLog("[INFO] Update ScenarioConfig dynamicallyEnhance:" + dynamicallyEnhanceFromCfg + ".");

                // The app half is reset on every app update; the OR with the global half keeps the
                // stat on if the global side enabled it.
                enableMessageDelayStat_app = enableMessageDelayStatFromCfg;
                updateEnableMessageDelayStat();

                //update upstreamDataSet
                upstreamUserDataSetApp = upstreamUserDataSetGlobalFromCfg;
                // The app set comes from the same upstream.userdata key as the global set, and the
                // union covers both.
                updateUpstreamUserDataSet();

                // Same mapping as the global branch: "v2" gives true, other text false, absent
                // null. A non-null app value then overrides the global one.
                if (null != logFormatVersionFromCfg && !logFormatVersionFromCfg.isEmpty()) {
                    if (VALUE_LOG_FORMAT_VERSION_2.equals(logFormatVersionFromCfg)){
                        isV2LogFormatApp = true;
                    } else {
                        isV2LogFormatApp = false;
                    }
                } else {
                    isV2LogFormatApp = null;
                }
                updateLogFormatVersion();

                // The second-level push block runs only when the enable key is present. Without it
                // the MQTT broker, traces and services keep their previous values.
                Boolean secondLevelPushEnable = parseBooleanConfig(prop, KEY_SECOND_LEVEL_PUSH_ENABLE, null);
                Set<String> mqttBrokerUrlList = parseSetConfig(prop, KEY_MQTT_BROKER_URL, new HashSet<String>());
                Set<String> secondLevelTraces = parseSetConfig(prop, KEY_SECOND_LEVEL_TRACES, new HashSet<String>());
                Set<String> secondLevelServices = parseSetConfig(prop, KEY_SECOND_LEVEL_SERVICES, new HashSet<String>());
                if (secondLevelPushEnable != null) {
                    // The enable flag is stored before the broker URL is chosen, because the start
                    // or stop call below reads it.
                    EagleEyeMqttConfig.enable = secondLevelPushEnable;
                    Map<String, String> brokerUrl = new HashMap<String, String>();

                    try {
                        // Entries take the form idc-url. Entries without "-" are skipped; the url
                        // is everything after the first "-", so it may hold "-" itself.
                        for(String one : mqttBrokerUrlList) {
                            if(one.contains("-")) {
                                brokerUrl.put(one.split("-", 2)[0], one.split("-", 2)[1]);
                            }
                        }
                        // Uses the entry for this process's EagleEye.idc if one exists, otherwise
                        // the entry under the fixed fallback key. It becomes null when neither key
                        // appears.
                        if (brokerUrl.containsKey(EagleEye.idc)) {
                            EagleEyeMqttConfig.brokerUrl = brokerUrl.get(EagleEye.idc);
                        } else {
                            EagleEyeMqttConfig.brokerUrl = brokerUrl.get("na61");
                        }
                    } catch (Throwable e) {
                        // On any failure while building the map, only the entries added so far are
                        // searched for the fallback key.
                        EagleEyeMqttConfig.brokerUrl = brokerUrl.get("na61");
                    }
                    EagleEye.selfLog("brokerUrl:" + EagleEyeMqttConfig.brokerUrl);
                    // Traces and services are assigned before start, so start sees the new values.
                    EagleEyeMqttConfig.traces = secondLevelTraces;
                    EagleEyeMqttConfig.updateService(secondLevelServices);

                    // Start or stop follows the enable flag given in this same update.
                    if (EagleEyeMqttConfig.enable) {
                        EagleEyeMqttConfig.start();
                    } else {
                        EagleEyeMqttConfig.stop();
                    }
                }
                // Reset to false when the key is absent from the app config.
                EagleEyeConfig.enableDumpWithClass = enableDumpWithClassFromCfg;
                EagleEye.selfLog("[INFO] Update enableDumpWithClass:" + enableDumpWithClass + ".");

                // Shares the field with the global branch; the later update decides.
                enableFinalTraceIdStrategyOfV6 = enableFinalTraceIdStrategyOfV6FromCfg;

            } catch (Throwable e) {
                EagleEye.selfLog("[ERROR] Fail to update app config.", e);
            }
        }
        // Runs after either branch, even when that branch threw, so this config server always sees
        // the full properties.
        EagleEyeConfigServer.getInstance().processConfig(prop, isGlobal);
    }

    /**
     * Parse sampling interval
     */
    private static Integer parseIntegerConfig(Properties prop, String key, Integer defaultValue) {
        // Returns the parsed integer. A missing or empty value, or text that parseInt rejects
        // (including surrounding spaces, such as " 5"), gives defaultValue. Rejected text is also
        // logged.
        String value = prop.getProperty(key);
        if (value != null && !value.isEmpty()) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                EagleEye.selfLog("[ERROR] " + key + " is illegal:" + value);
                return defaultValue;

            }
        }
        return defaultValue;
    }

    /**
     * Parse awake interval
     */
    private static int parseIntConfig(Properties prop, String key, Integer defaultValue) {
        // Same rules as parseIntegerConfig, but the result is a primitive int, so defaultValue
        // must not be null when it is returned.
        String value = prop.getProperty(key);
        if (value != null && !value.isEmpty()) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                EagleEye.selfLog("[ERROR] " + key + " is illegal:" + value);
                return defaultValue;
            }
        }

        return defaultValue;
    }

    /**
     * Boolean.parseBoolean never throws: a case-insensitive "true" gives true and any other
     * non-empty text, such as "yes" or "1", gives false. defaultValue is used only when the key is
     * missing or empty.
     */
    private static Boolean parseBooleanConfig(Properties prop, String key, Boolean defaultValue) {
        String value = prop.getProperty(key);
        if (value != null && !value.isEmpty()) {
            try {
                return Boolean.parseBoolean(value);
            } catch (Exception e) {
                EagleEye.selfLog("[ERROR] " + key + " is illegal:" + value);
                return defaultValue;
            }
        }

        return defaultValue;
    }


    /**
     * Returns the raw value when it is non-empty and null otherwise.
     */
    private static String parseStringConfig(Properties prop, String key, Boolean defaultValue) {
        String value = prop.getProperty(key);
        if (value != null && !value.isEmpty()) {

            return value;
        }

        return null;
    }

    /**
     * Returns defaultValue only when the key is missing. Each comma-separated token, untrimmed,
     * goes to RtDistributionProperty.parse, so an empty value still yields one parse call with an
     * empty token.
     */
    private static Set<RtDistributionProperty> parseRtDistributionProperty(Properties prop, String key, Set<RtDistributionProperty> defaultValue) {
        String value = prop.getProperty(key);
        if(value == null) {
            return defaultValue;
        }

        Set<RtDistributionProperty> res = new HashSet<RtDistributionProperty>();

        for(String one : value.split(COMMA_SEPARATOR)) {
            res.add(RtDistributionProperty.parse(one));
        }
        return res;
    }

    /**
     * Returns defaultValue only when the key is missing. Duplicates collapse and tokens are not
     * trimmed, so "a, b" gives "a" and " b". Trailing empty tokens are dropped by split, so "a,b,"
     * gives {a, b}, while an empty value gives a set holding one empty string.
     */
    private static Set<String> parseSetConfig(Properties prop, String key, Set<String> defaultValue) {
        String value = prop.getProperty(key);
        if (value == null) {
            return defaultValue;
        }

        return new HashSet<String>(Arrays.asList(value.split(COMMA_SEPARATOR)));
    }

    /**
     * Parse list
     */
    private static List<String> parseListConfig(Properties prop, String key, List<String> defaultValue) {
        // Returns the split tokens as a fixed-size list backed by the array, so add and remove on
        // it throw.
        String value = prop.getProperty(key);
        if (value == null) {
            return defaultValue;
        }

        return Arrays.asList(value.split(COMMA_SEPARATOR));
    }


    /**
     * 解析场景配置
     */
    private static void parseScenarioConfig(Properties prop) {

        //scenarioEnable=false 时清空所有场景
        //scenario 格式: serviceName,scenarioName;serviceName,scenarioName
        String scenarioEnable = prop.getProperty("scenarioEnable");
        // Only the exact lowercase "false" clears the map. The early return also skips any
        // scenario key in the same config.
        if (scenarioEnable != null && scenarioEnable.equals("false")) {
            // A new map replaces the old one, so code that already holds a reference to the old
            // map keeps reading it unchanged.
            scenarioMapping = new ConcurrentHashMap<String, String>(SCENARIO_MAX_SIZE);
            EagleEye.selfLog("[INFO] Scenario enable is false, clear all scenarios.");
            return;
        }
        String scenario = prop.getProperty("scenario");
        // Entries are added to the existing map and are never removed one by one. A later entry
        // for the same service overwrites the earlier one, and the config source does not matter.
        if (scenario != null && !scenario.isEmpty()) {
            String[] scenarioList = scenario.split(SEMICOLON_SEPARATOR);
            for (String one : scenarioList) {
                // The size is checked before each entry, so the loop stops once the map has grown
                // past SCENARIO_MAX_SIZE.
                if (scenarioMapping.size() > SCENARIO_MAX_SIZE) {
                    EagleEye.selfLog("[WARN] Scenario config reached the max size.");
                    break;
                }
                if (!one.contains(COMMA_SEPARATOR)) {
                    EagleEye.selfLog("[WARN] Scenario config is illegal, content:" + one);
                } else {
                    // Only the first two parts are used: "svc,scn,extra" maps "svc" to "scn".
                    String[] oneConfig = one.split(COMMA_SEPARATOR);
                    if (oneConfig.length < 2) {
                        EagleEye.selfLog("[WARN] Scenario config is illegal, content:" + one);
                    } else {
                        if (oneConfig[0] == null || oneConfig[0].isEmpty()) {
                            EagleEye.selfLog("[WARN] Service name is null, content:" + one);
                        } else {
                            if (oneConfig[1] == null || oneConfig[1].isEmpty()) {
                                EagleEye.selfLog("[WARN] Scenario name is null, content:" + one);
                            } else {
                                scenarioMapping.put(oneConfig[0], oneConfig[1]);
                            }
                        }
                    }
                }
            }
            EagleEye.selfLog("[INFO] Finish updating scenario config, size: " + scenarioMapping.size());
        }
    }

    /**
     * The online-code switch is taken from either source, while its arguments are taken only from
     * app config.
     */
    private static void processOnlineCodeConfig(Properties prop, boolean isGlobal) {
        processOnlineCodeSwitcher(prop);
        processOnlineCodeArguments(prop, isGlobal);
    }

    private static void processOnlineCodeSwitcher(Properties prop) {
        // Absent leaves online code unchanged; any value other than a case-insensitive "true"
        // disables it.
        String flagStr = prop.getProperty("enableOnlineCode");
        if (flagStr != null) {
            boolean enable = Boolean.parseBoolean(flagStr);
            if (enable) {
                OnlineCodeViewer.getSingleton().enableOnlineCode();
            } else {
                OnlineCodeViewer.getSingleton().disableOnlineCode();
            }
        }
    }

    private static void processOnlineCodeArguments(Properties prop, boolean isGlobal) {
        /**
         * Online-Code的参数，不提供从Global下发的方式
         */
        String flagStr = prop.getProperty("onlineCodeArguments"); // 不从Global下发
        // The arguments value has already been read, but a global config returns here and never
        // applies it.
        if (isGlobal) {
            return;
        }
        if (flagStr != null) {
            EagleEye.selfLog("[INFO] OnlineCode arguments receive value: " + flagStr);
            OnlineCodeViewer.getSingleton().processArguments(flagStr);
        }
    }

    /**
     * Parses the text in java.util.Properties format, one key=value per line. Null or empty text
     * gives an empty Properties. On a load error the keys read so far are kept and returned after
     * the error is logged.
     */
    private static Properties str2Prop(String content) {
        Properties prop = new Properties();
        if (null == content || content.isEmpty()) {
            return prop;
        }
        try {
            prop.load(new StringReader(content));
        } catch (IOException e) {
            EagleEye.selfLog("[ERROR] Can't parse the config, content:" + content, e);
        }

        return prop;
    }

    public static Map<String, String> getScenarioMapping() {
        // Returns the live map, not a copy, so writes by the caller change the scenarios other
        // code reads.
        return scenarioMapping;
    }

    public static void setScenarioMapping(Map<String, String> scenarioMapping) {
        // Replaces the whole mapping; the next parseScenarioConfig adds its entries to the map
        // given here.
        EagleEyeConfig.scenarioMapping = scenarioMapping;
    }

    /**
     * Return Awake strategy enable or not
     */
    public static boolean isAwakeStrategyEnable() {
        // Recomputed only by app updates: true when the interval is at or below
        // DEFAULT_AWAKE_INTERVAL.
        return awakeStrategyEnable;
    }

    /**
     * 返回当前配置的Awake interval time the default value is <code>DEFAULT_AWAKE_INTERVAL</code> if not explicit assigned
     */
    public static int getAwakeInterval() {
        // The clamped flush.interval from the last app update, never below DEFAULT_AWAKE_INTERVAL.
        return awakeInterval;
    }

    /**
     * 更新临时Push配置
     */
    public static synchronized boolean updateLogPush(String configInfo) {
        // Returns false when the JSON cannot be parsed or any later step throws, and true
        // otherwise. When parsing yields null, nothing is changed and the result stays true.
        EagleEye.selfLog("receive updateLogPush configInfo : " + configInfo);
        boolean result = true;
        try {
            PushInfoConfig pushInfoConfigObject = null;
            try {
                pushInfoConfigObject = JSON.parseObject(configInfo, PushInfoConfig.class);
            } catch (Throwable e) {
                EagleEye.selfLog("parse updateLogPush json error!", e);
                result = false;
            }
            if (pushInfoConfigObject != null) {
                // 刷新通用配置
                Map<String, PushPathConfig> tempPathConfig = new ConcurrentHashMap<String, PushPathConfig>();
                // A null generalApps list throws here; the outer catch logs it and makes the
                // result false before any push source is replaced.
                List<PushConfig> generalApps = pushInfoConfigObject.getGeneralApps();
                for (PushConfig pushConfig : generalApps) {
                    // Only push configs whose app list contains the value of the project.name
                    // system property contribute paths.
                    String currentAppName = EagleEyeCoreUtils.getSystemProperty("project.name");
                    List<String> apps = pushConfig.getApps();
                    for (String appName : apps) {
                        // On the first match in a config's app list, that config's paths are
                        // collected and the inner loop stops. Later configs can still match and
                        // add paths.
                        if (StringUtils.equals(appName, currentAppName)) {
                            EagleEye.selfLog("Match push rules.." + ":" + JSON.toJSONString(pushConfig.getPaths()));
                            DynamicMonitorProcesser.timestamp = pushInfoConfigObject.getTimestamp();
                            EagleEye.selfLog("refresh timestamp" + ":" + DynamicMonitorProcesser.timestamp);
                            List<PushPathConfig> pushPathConfigs = pushConfig.getPaths();
                            if (pushPathConfigs != null) {
                                for (PushPathConfig pushPathConfig : pushPathConfigs) {
                                    try {
                                        // Keyed by file path, so a later config with the same path
                                        // replaces the earlier one. ConcurrentHashMap rejects null
                                        // keys and values, and the empty catch silently skips such
                                        // entries.
                                        tempPathConfig.put(pushPathConfig.getFilePath(), pushPathConfig);
                                    } catch (Throwable e) {

                                    }
                                }
                            }
                            break;
                        }
                    }
                }


                //刷新临时配置
                StatDimensionApps statDimensionApps = pushInfoConfigObject.getTempDimensions();
                // When tempDimensions is absent, the dynamic monitor's host, port, URL and
                // temporary targets keep their previous values.
                if (statDimensionApps != null) { //刷新
                    DynamicMonitorProcesser.statlogHost = statDimensionApps.getStatlogHost(); //刷新配置host
                    DynamicMonitorProcesser.statlogPort = statDimensionApps.getStatlogPort(); //刷新配置端口
                    DynamicMonitorProcesser.statlogUrl = statDimensionApps.getStatlogUrl(); //刷新url
                    HashMap<String, List<StatDimension>> appMaps = statDimensionApps.getStats();
                    String currentAppName = EagleEyeCoreUtils.getSystemProperty("project.name");
                    // Temporary push is enabled only when this app's name has its own dimension
                    // list.
                    if (appMaps != null && appMaps.get(currentAppName) != null) { //临时的
                        List<StatDimension> statDimensions = appMaps.get(currentAppName);
                        EagleEye.selfLog("[INFO] match temp push.." + JSON.toJSONString(statDimensions));
                        Set<String> serviceSet = new HashSet<String>();
                        Set<String> methodSet = new HashSet<String>();
                        // Services and methods go into two separate sets, so any listed service
                        // pairs with any listed method rather than only its own.
                        for(StatDimension statDimension : statDimensions){
                            serviceSet.add(statDimension.getServiceName());
                            methodSet.add(statDimension.getMethodName());
                        }
                        DynamicMonitorProcesser.serviceNames = serviceSet;
                        DynamicMonitorProcesser.methodNames = methodSet;
                        DynamicMonitorProcesser.isTempPushEnable = true;
                    } else { //去除数据
                        EagleEye.selfLog("[INFO] clear temp push..");
                        Set<String> serviceSet = new HashSet<String>();
                        Set<String> methodSet = new HashSet<String>();
                        DynamicMonitorProcesser.serviceNames = serviceSet;
                        DynamicMonitorProcesser.methodNames = methodSet;
                        DynamicMonitorProcesser.isTempPushEnable = false;
                    }
                }
                // Replaces the push source even when tempPathConfig is empty, so a config that no
                // longer matches this app removes its paths. setUpdated is called after the new
                // source is in place.
                LogPushController.updateLogPushSource(tempPathConfig);
                LogPushController.setUpdated();
            }
        } catch (Throwable e) {
            EagleEye.selfLog("update push config error!", e);
            result = false;
        }

        return result;
    }

    public static synchronized boolean appUpdateLogPush(String configInfo) {
        // Locks the same class monitor as updateLogPush; the lock is reentrant, so the nested call
        // does not block.
        return updateLogPush(configInfo);
    }

    public static boolean isUpstreamUserData(String key) {
        // Exact, case-sensitive membership in the union of the global and app upstream.userdata
        // sets.
        if (upstreamUserDataSet.contains(key)) {
            return true;
        }
        return false;
    }

    public static boolean isEnableClusterHistogram() {
        // True only when both the app and global halves are true; the global half starts false for
        // cluster histograms.
        return enableClusterHistogram && enableGlobalClusterHistogram;
    }

    public static boolean isEnableDpathMetric() {
        // The global half starts true, so the app config alone can enable dpath metrics.
        return enableDpathMetric && enableGlobalDpathMetric;
    }

    public static boolean isEnableFlowTypeMetric() {
        // Same rule as dpath: the global half starts true, so the app config alone can enable
        // flow-type metrics.
        return enableFlowTypeMetric && enableGlobalFlowTypeMetric;
    }

    public static boolean isEnableConvergence() {
        // Both halves start false, so convergence needs both the app and global enableConvergence
        // keys set to true.
        return enableConvergence && enableGlobalConvergence;
    }
}
