/*
 * Turns finished trace, RPC and local-call contexts into aggregated statistics records, each keyed
 * by a list of strings such as flow-test token, app info, service, method, result code, scenario,
 * dpath and warm-up sign. The listener callbacks send each context to one per-type helper chosen
 * by its rpc type. Each helper does up to four writes in the same order: a main stat logger, an
 * optional per-second push, an optional QPS logger, and one scenario record per matching scenario.
 * The small getters read context attributes and replace a missing value with the empty string, so
 * no key element is null on those paths. All loggers are built once, in the single shared
 * instance.
 */
package com.taobao.eagleeye;

import com.alibaba.apm.scenario.rule.Scenario;
import com.alibaba.apm.scenario.utils.ScenarioUtils;
import com.taobao.eagleeye.epm.EpmIntercepter;
import com.taobao.eagleeye.mqtt.EagleEyeMqttConfig;
import com.taobao.eagleeye.push.dynamic.MultiDimensionStatLogBuilder;

import java.util.Map;

/**
 * Only one instance exists, held in the static singleton field; the constructor is private and
 * builds every logger that the callbacks write to.
 */
final class RpcStatLogIntercepter extends EagleEyeContextListener {

    /**
     * Type key written instead of the numeric rpc type when a context with rpc type 25 is logged
     * through statCustomRpc in afterEndRpc.
     */
    private static final String TYPE_CUSTOM_CLIENT = "91";
    /**
     * Rpc name that statCustomRpc uses for rpc type 25, in place of the context's "rpcName" local
     * attribute.
     */
    private static final String HTTP_RPC_NAME = "HTTP";

    /**
     * Created during class initialization, so the constructor's loggers, including the static
     * tempPushStat, exist once the class has been loaded.
     */
    private static final RpcStatLogIntercepter singleton = new RpcStatLogIntercepter();
    /**
     * Tag that statHsf writes into hsf and QPS keys for the client side; statHsf also uses it to
     * pick scenario type "1", and any other tag gives "2".
     */
    public static final String HSF_CLIENT = "@clnt";
    public static final String HSF_SERVER = "@srvr";
    /**
     * Joins the local and remote app fields in the app-info string that getAppInfo builds in the
     * V2 or custom format.
     */
    public static final char APP_INFO_SEPARATOR = ':';

    /**
     * Trace-level records written by afterEndTrace, keyed by token, trace name, result code, biz
     * code, scenario, dpath, warm-up and app info, with 20000 entries unless the config sets its
     * own limit.
     */
    private final StatLogger traceStat = EagleEye.statLoggerBuilder("eagleeye-trace").maxFileSizeMB(25)
                    .maxBackupIndex(1).maxEntryCount(getEntryCount(20000)).skipWhenFull(true).buildSingleton();
    private final StatLogger hsfStat;
    private final StatLogger tddlStat;
    private final StatLogger tairStat;
    private final StatLogger notifyStat;
    private final StatLogger metaqStat;
    private final StatLogger localStat;

    /**
     * Shared per-second counter for hsf, tddl, tair, notify, metaq and local calls; the first key
     * element ("hsf", "tddl", ...) tells the source types apart in one log.
     */
    private final StatLogger qpsStat;
    /**
     * Per-second trace counts, written only when EagleEyeConfig.enableRecordQps is on, on a
     * 10-second interval with a 10 MB file.
     */
    private final StatLogger traceQpsStat = EagleEye
                    .statLoggerBuilder("eagleeye-qps-trace")
                    .intervalSeconds(10).maxFileSizeMB(10).maxBackupIndex(1)
                    .maxEntryCount(getEntryCount(20000)).skipWhenFull(true)
                    .buildSingleton();

    /**
     * Records for custom rpc types 90 to 99 and for rpc type 25, keyed first by the type string
     * and then by the rpc name.
     */
    private final StatLogger customStat;
    private final StatLogger customQpsStat;
    /**
     * One record per matching scenario for every call kind; the first key element is the rpc type
     * as a string ("0" for traces, "40" for local calls, and so on), so the kinds share one log.
     */
    private final StatLogger scenarioStat;
    /**
     * Static but assigned in the private constructor, so it is non-null only once the singleton
     * has been built; statSecondsPush writes to it.
     */
    public static StatLogger tempPushStat;

    /**
     * Each logger gets its entry limit from getEntryCount, so one positive
     * EagleEyeConfig.eagleeyeMaxEntryCount replaces every default limit at once. Example: with
     * that setting at 5000, the hsf limit is 5000 instead of 60000.
     */
    private RpcStatLogIntercepter() {
        hsfStat =
                        EagleEye.statLoggerBuilder("eagleeye-hsf").maxFileSizeMB(25).maxBackupIndex(1).maxEntryCount(getEntryCount(60000))
                                        .keyDelimiter(';').buildSingleton();
        tddlStat = EagleEye.statLoggerBuilder("eagleeye-tddl").maxFileSizeMB(25).maxBackupIndex(1).maxEntryCount(getEntryCount(40000))
                        .buildSingleton();
        tairStat = EagleEye.statLoggerBuilder("eagleeye-tair").maxFileSizeMB(25).maxBackupIndex(1).maxEntryCount(getEntryCount(40000))
                        .buildSingleton();
        notifyStat =
                        EagleEye.statLoggerBuilder("eagleeye-notify").maxFileSizeMB(25).maxBackupIndex(1).maxEntryCount(getEntryCount(20000))
                                        .skipWhenFull(true).buildSingleton();
        metaqStat =
                        EagleEye.statLoggerBuilder("eagleeye-metaq").maxFileSizeMB(25).maxBackupIndex(1).maxEntryCount(getEntryCount(20000))
                                        .skipWhenFull(true).buildSingleton();

        localStat = EagleEye.statLoggerBuilder("eagleeye-local").maxFileSizeMB(10).maxBackupIndex(1).maxEntryCount(getEntryCount(40000))
                .buildSingleton();

        qpsStat =
                        EagleEye.statLoggerBuilder("eagleeye-qps")
                                    .intervalSeconds(10).maxFileSizeMB(10).maxBackupIndex(1)
                                    .maxEntryCount(getEntryCount(60000)).skipWhenFull(true)
                                    .keyDelimiter(';').buildSingleton();

        customStat =
                        EagleEye.statLoggerBuilder("eagleeye-custom").maxFileSizeMB(25).maxBackupIndex(1)
                                        .maxEntryCount(getEntryCount(60000)).keyDelimiter(';').buildSingleton();
        customQpsStat =
                EagleEye.statLoggerBuilder("eagleeye-qps-custom").intervalSeconds(10).maxFileSizeMB(10).maxBackupIndex(1)
                        .maxEntryCount(getEntryCount(60000)).skipWhenFull(true).keyDelimiter(';').buildSingleton();

        scenarioStat =
                EagleEye.statLoggerBuilder("eagleeye-scenario").maxFileSizeMB(100).maxBackupIndex(1)
                        .maxEntryCount(getEntryCount(60000)).keyDelimiter(';').buildSingleton();

        // Built by MultiDimensionStatLogBuilder, not EagleEye.statLoggerBuilder, and is the only
        // logger here whose file size and backup count are not set.
        tempPushStat = new MultiDimensionStatLogBuilder("eagleeye-temppush").maxEntryCount(getEntryCount(60000))
                        .skipWhenFull(true).keyDelimiter(';').buildSingleton();

        // Records the QPS switch at start-up; the QPS branches in the callbacks read the same flag
        // on every call.
        EagleEye.selfLog("[INFO] RpcStatLogIntercepter enableRecordQps: " + EagleEyeConfig.enableRecordQps);
    }

    /**
     * Gives callers the one instance created during class initialization; no lazy creation and no
     * locking are needed.
     */
    public static RpcStatLogIntercepter getInstance() {
        return singleton;
    }

    /**
     * Cuts names longer than 128 characters down to their first 128 and returns shorter names and
     * null unchanged. Example: a 200-character name becomes its first 128 characters, and a
     * 40-character name is returned as is.
     */
    private String reduceTraceName(String name) {
        String traceName;
        if (name != null && name.length() > 128) {
            traceName = name.substring(0, 128);
        } else {
            traceName = name;
        }
        return traceName;
    }

    /**
     * Any value of 0 or below in EagleEyeConfig.eagleeyeMaxEntryCount means no override. Example:
     * a setting of 0 with default 20000 gives 20000, and a setting of 8000 gives 8000.
     */
    int getEntryCount(int defaultValue) {
        return EagleEyeConfig.eagleeyeMaxEntryCount > 0 ? EagleEyeConfig.eagleeyeMaxEntryCount : defaultValue;
    }

    /**
     * Callback overridden from EagleEyeContextListener for a finished trace. The trace name is cut
     * to 128 characters and, if convergence is enabled, passed through ConvergenceV4 before any
     * record uses it. EpmIntercepter.exeEagleEye and StatMetrics.metricsReporter run last on every
     * path, including the custom-rpc path.
     */
    @Override
    public void afterEndTrace(final RpcContext_inner ctx) {
        String traceName = reduceTraceName(ctx.traceName);
        // Convergence runs after the cut, so ConvergenceV4 always receives at most 128 characters.
        if (EagleEyeConfig.isEnableConvergence()) {
            traceName = ConvergenceV4.getInstance().convergence(traceName);
        }

        // For custom types the trace name is passed as the service name and the method name is
        // empty, so the custom record has no separate method field.
        if (isCustomRpc(ctx.getRpcType())) {
            statCustomRpc(ctx, getAppInfo(ctx), traceName, "");
        } else {
            // All six key parts are computed once and reused by the trace, push, QPS and scenario
            // writes, so a single trace never has differing keys across these logs.
            String flowTestToken = getFlowTestToken(ctx);
            String bizResultCode = getBizResultCode(ctx);
            String scenario = getScenario(ctx);
            String dpath = getDpathValue(ctx);
            String appInfo = getAppInfo(ctx);
            String warmUp = getWarmUpSign(ctx);
            // When rtDistribution is true for this context, countAndSumWithDetail is used instead
            // of countAndSum; the key is the same on both paths.
            if (EagleEyeConfig.rtDistribution(ctx)) {
                traceStat.stat(flowTestToken, traceName, ctx.resultCode, bizResultCode, scenario, dpath, warmUp, appInfo).countAndSumWithDetail(ctx.span1);
            } else {
                traceStat.stat(flowTestToken, traceName, ctx.resultCode, bizResultCode, scenario, dpath, warmUp, appInfo).countAndSum(ctx.span1);
            }

            // Pushes with rpc type 0 and rpc name "TRACE", and passes the biz result code where
            // the other helpers pass a callback message.
            statSecondsPush(0, "TRACE", null, ctx.getServiceName(), ctx.getMethodName(), traceName, ctx.getResultCode(),
                    ctx.getTimeSpan1(), bizResultCode, flowTestToken, appInfo, scenario, dpath, warmUp);

            // The QPS key is the trace key with "trace" in front, so trace counts stay apart from
            // other sources.
            if (EagleEyeConfig.enableRecordQps) {
                traceQpsStat.stat("trace", flowTestToken, traceName, ctx.resultCode, bizResultCode, scenario, dpath, warmUp, appInfo)
                    .perSecondCount();
            }

            // Scenario records are written only when the feature is on and the context has at
            // least one scenario; each scenario whose isStat is false is skipped.
            if (EagleEyeConfig.enableScenario && ctx.getScenarios() != null && !ctx.getScenarios().isEmpty()) {
                for (Map.Entry<String, Scenario> entry : ctx.getScenarios().entrySet()) {
                    if (entry.getValue().isStat()) {

                        // Source trace, service and method go into the key only for scenarios with
                        // source detail on; otherwise they are empty strings, so the key length
                        // does not change.
                        String sourceTraceName = entry.getValue().isSourceDetail() ? reduceTraceName(ctx.sourceTraceName) : "";
                        String sourceServiceName = entry.getValue().isSourceDetail() ? ctx.sourceServiceName : "";
                        String sourceMethodName = entry.getValue().isSourceDetail() ? ctx.sourceMethodName : "";

                        if (EagleEyeConfig.rtDistribution(ctx)) {
                            scenarioStat
                                    .stat("0", flowTestToken, traceName, ctx.resultCode, bizResultCode, ScenarioUtils.getScenarioName(entry.getValue()),
                                            sourceTraceName, sourceServiceName, sourceMethodName, appInfo).countAndSumWithDetail(ctx.span1);
                        } else {
                            scenarioStat
                                    .stat("0", flowTestToken, traceName, ctx.resultCode, bizResultCode, ScenarioUtils.getScenarioName(entry.getValue()),
                                            sourceTraceName, sourceServiceName, sourceMethodName, appInfo).countAndSum(ctx.span1);
                        }
                    }
                }
            }
        }

        // The same EpmIntercepter.exeEagleEye call is made by statHsfServer for rpc type 2 in
        // afterRpcServerSend.
        EpmIntercepter.exeEagleEye(ctx);
        StatMetrics.metricsReporter(ctx);
    }

    /**
     * Callback overridden from EagleEyeContextListener for a finished client-side call. Custom
     * types 90 to 99 and type 25 return early and so never reach StatMetrics.metricsReporter;
     * every other type, including ones with no case in the switch, does reach it.
     */
    @Override
    public void afterEndRpc(final RpcContext_inner ctx) {
        final int rpcType = ctx.getRpcType();
        // Custom calls are keyed by service and method name, unlike afterEndTrace, which keys them
        // by trace name.
        if (isCustomRpc(rpcType)) {
            statCustomRpc(ctx, getAppInfo(ctx), ctx.getServiceName(), ctx.getMethodName());
            return;
        } else if (rpcType == 25) {
            statCustomRpc(ctx, getAppInfo(ctx), ctx.getServiceName(), ctx.getMethodName(), RpcStatLogIntercepter.TYPE_CUSTOM_CLIENT,
                            RpcStatLogIntercepter.HTTP_RPC_NAME);
            return;
        }

        // Types with no matching case write no type-specific record but still fall through to
        // StatMetrics.metricsReporter.
        switch (rpcType) {
            case 1:
                statHsfClient(hsfStat, ctx);
                break;
            case 4:
                statTddl(tddlStat, ctx);
                break;
            case 5:
                statTair(tairStat, ctx);
                break;
            case 3:
                statNotify(notifyStat, ctx);
                break;
            case 13:
                statMetaQ(metaqStat, ctx);
                break;
        }
        // Reached only by types that are not custom and not 25, after the type-specific record, if
        // any, has been written.
        StatMetrics.metricsReporter(ctx);
    }

    /**
     * Callback overridden from EagleEyeContextListener for the server side of a call. Type 2 is
     * logged as an hsf server call; types 3 and 13 reuse the same notify and metaq helpers as the
     * client side, so both sides write to the same loggers.
     */
    @Override
    public void afterRpcServerSend(final RpcContext_inner ctx) {
        final int rpcType = ctx.getRpcType();
        // As in afterEndRpc, custom types return before StatMetrics.metricsReporter is called.
        if (isCustomRpc(rpcType)) {
            statCustomRpc(ctx, getAppInfo(ctx), ctx.getServiceName(), ctx.getMethodName());
            return;
        }

        // Type 1 and type 4 and 5 are not handled here; only types 2, 3 and 13 write a
        // type-specific record on the server side.
        switch (rpcType) {
            case 2:
                statHsfServer(hsfStat, ctx);
                break;
            case 3:
                statNotify(notifyStat, ctx);
                break;
            case 13:
                statMetaQ(metaqStat, ctx);
                break;
        }
        // Runs for every type that is not custom, whether or not a case above matched.
        StatMetrics.metricsReporter(ctx);
    }

    /**
     * Callback overridden from EagleEyeContextListener for a finished local call; only the inner
     * LocalContext_inner is read, and the outer context is not used. Unlike the other callbacks it
     * makes no per-second push and does not call StatMetrics.metricsReporter.
     */
    @Override
    public void afterEndLocal(final RpcContext_inner context, final LocalContext_inner ctx) {
        // Local contexts with any rpc type other than 40 produce no record at all.
        if (ctx.getRpcType() == 40) {
            String bizResultCode = getBizResultCode(ctx);
            String flowTestToken = getFlowTestToken(ctx);
            // Holds getAppInfo's result and takes the app-info position in the local, QPS and
            // scenario keys.
            String componentType = getAppInfo(ctx);
            String scenario = getScenario(ctx);
            String dpath = getDpathValue(ctx);
            String warmUp = getWarmUpSign(ctx);
            localStat.stat(flowTestToken, componentType, ctx.serviceName, ctx.methodName,
                    ctx.resultCode, bizResultCode, scenario, dpath, warmUp).countAndSum(ctx.span1);
            if (EagleEyeConfig.enableRecordQps) {
                qpsStat.stat("local", flowTestToken, componentType, ctx.serviceName, ctx.methodName, ctx.resultCode, bizResultCode, scenario, dpath, warmUp)
                        .perSecondCount();
            }

            // Local scenario records start with "40" and, unlike the local record, carry the
            // scenario name from ScenarioUtils but no dpath or warm-up sign.
            if (EagleEyeConfig.enableScenario && ctx.getScenarios() != null && !ctx.getScenarios().isEmpty()) {
                for (Map.Entry<String, Scenario> entry : ctx.getScenarios().entrySet()) {
                    if(entry.getValue().isStat()) {
                        String sourceTraceName = entry.getValue().isSourceDetail() ? reduceTraceName(ctx.sourceTraceName) : "";
                        String sourceServiceName = entry.getValue().isSourceDetail() ? ctx.sourceServiceName : "";
                        String sourceMethodName = entry.getValue().isSourceDetail() ? ctx.sourceMethodName : "";

                        // Always uses countAndSum here, without the rtDistribution check the other
                        // scenario writes make.
                        scenarioStat.stat("40", flowTestToken, componentType, ctx.serviceName, ctx.methodName, ctx.resultCode, bizResultCode,
                                ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName).countAndSum(ctx.span1);
                    }
                }
            }
        }
    }


    /**
     * Writes notify records with the service and method names as given. Each of the notify log and
     * the scenario log picks one of four counters: the WithDetail variant when rtDistribution
     * holds, and the MultiSum variant, which adds delay0 and delay1 beside span1, when delay0 is
     * non-null and message delay stats are on.
     */
    private void statNotify(StatLogger statLogger, final RpcContext_inner ctx) {
        String flowTestToken = getFlowTestToken(ctx);
        String appInfo = getAppInfo(ctx);
        String scenario = getScenario(ctx);
        String dpath = getDpathValue(ctx);
        String warmUp = getWarmUpSign(ctx);
        // Example: rtDistribution true with delay0 set and delay stats on uses
        // countAndMultiSumWithDetail; the same context with delay stats off uses
        // countAndSumWithDetail.
        if (EagleEyeConfig.rtDistribution(ctx)) {
            // A null delay0 always picks a single-sum variant, so getDelay1 is read only when
            // delay0 is present.
            if (ctx.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                statLogger
                        .stat(flowTestToken, appInfo, ctx.serviceName, ctx.methodName,
                                ctx.resultCode, scenario, dpath, warmUp)
                        .countAndMultiSumWithDetail(ctx.span1, ctx.getDelay0(), ctx.getDelay1());
            } else {
                statLogger
                        .stat(flowTestToken, appInfo, ctx.serviceName, ctx.methodName,
                                ctx.resultCode, scenario, dpath, warmUp)
                        .countAndSumWithDetail(ctx.span1);
            }
        } else {
            if (ctx.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                statLogger.stat(flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.resultCode, scenario, dpath, warmUp)
                        .countAndMultiSum(ctx.span1, ctx.getDelay0(), ctx.getDelay1());
            } else {
                statLogger
                        .stat(flowTestToken, appInfo, ctx.serviceName, ctx.methodName,
                                ctx.resultCode, scenario, dpath, warmUp)
                        .countAndSum(ctx.span1);
            }
        }

        // Notify pushes pass the callback message in the slot that hsf and trace pushes fill with
        // the biz result code.
        statSecondsPush(3, "NOTIFY", null, ctx.getServiceName(), ctx.getMethodName(),
                ctx.getTraceName(), ctx.getResultCode(), ctx.getTimeSpan1(), ctx.getCallBackMsg(), flowTestToken,
                appInfo, scenario, dpath, warmUp);

        if (EagleEyeConfig.enableRecordQps) {
            qpsStat.stat("notify", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.resultCode, scenario, dpath, warmUp).perSecondCount();
        }

        // The scenario key starts with "3" and leaves out dpath and warm-up; its counter choice
        // follows the same four-way rule as the notify record above.
        if (EagleEyeConfig.enableScenario && ctx.getScenarios() != null && !ctx.getScenarios().isEmpty()) {
            for (Map.Entry<String, Scenario> entry : ctx.getScenarios().entrySet()) {
                if (entry.getValue().isStat()) {

                    String sourceTraceName = entry.getValue().isSourceDetail() ? reduceTraceName(ctx.sourceTraceName) : "";
                    String sourceServiceName = entry.getValue().isSourceDetail() ? ctx.sourceServiceName : "";
                    String sourceMethodName = entry.getValue().isSourceDetail() ? ctx.sourceMethodName : "";

                    if (EagleEyeConfig.rtDistribution(ctx)) {
                        if (ctx.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                            // The delay values are added to the scenario record only when they
                            // were also added to the notify record, since both checks read the
                            // same delay0 and flag.
                            scenarioStat.stat("3", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.resultCode,
                                    ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                    .countAndMultiSumWithDetail(ctx.span1, ctx.getDelay0(), ctx.getDelay1());
                        } else {
                            scenarioStat.stat("3", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.resultCode,
                                    ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                    .countAndSumWithDetail(ctx.span1);
                        }
                    } else {
                        if (ctx.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                            scenarioStat.stat("3", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.resultCode,
                                    ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                    .countAndMultiSum(ctx.span1, ctx.getDelay0(), ctx.getDelay1());
                        } else {
                            scenarioStat.stat("3", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.resultCode,
                                    ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                    .countAndSum(ctx.span1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes tddl records in which the callback message, defaulted to the empty string, is placed
     * after the method name as an index key. The record is written before the push, QPS and
     * scenario writes, and the scenario key starts with "4".
     */
    private void statTddl(StatLogger statLogger, final RpcContext_inner ctx) {
        final String flowTestToken = getFlowTestToken(ctx);
        // Defaulting here makes a null callback message log as "" in the tddl, push, QPS and
        // scenario keys alike.
        final String index = EagleEyeCoreUtils.defaultIfNull(ctx.callBackMsg, "");
        final String appInfo = getAppInfo(ctx);
        final String scenario = getScenario(ctx);
        final String dpath = getDpathValue(ctx);
        final String warmUp = getWarmUpSign(ctx);
        if (EagleEyeConfig.rtDistribution(ctx)) {
            statLogger
                    .stat(flowTestToken, appInfo, ctx.serviceName, ctx.methodName, index, ctx.resultCode, scenario, dpath, warmUp)
                    .countAndSumWithDetail(ctx.span1);
        } else {
            statLogger.stat(flowTestToken, appInfo, ctx.serviceName, ctx.methodName, index, ctx.resultCode, scenario, dpath, warmUp)
                    .countAndSum(ctx.span1);
        }

        // The push sends the index in the callback-message slot, so a null callback message is
        // pushed as "".
        statSecondsPush(4, "TDDL", null, ctx.getServiceName(), ctx.getMethodName(), ctx.getTraceName(), ctx.getResultCode(),
                ctx.getTimeSpan1(), index, flowTestToken, appInfo, scenario, dpath, warmUp);
        if (EagleEyeConfig.enableRecordQps) {
            qpsStat.stat("tddl", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, index, ctx.resultCode, scenario, dpath, warmUp).perSecondCount();
        }

        if (EagleEyeConfig.enableScenario && ctx.getScenarios() != null && !ctx.getScenarios().isEmpty()) {
            for (Map.Entry<String, Scenario> entry : ctx.getScenarios().entrySet()) {
                if (entry.getValue().isStat()) {

                    String sourceTraceName = entry.getValue().isSourceDetail() ? reduceTraceName(ctx.sourceTraceName) : "";
                    String sourceServiceName = entry.getValue().isSourceDetail() ? ctx.sourceServiceName : "";
                    String sourceMethodName = entry.getValue().isSourceDetail() ? ctx.sourceMethodName : "";

                    if (EagleEyeConfig.rtDistribution(ctx)) {
                        scenarioStat.stat("4", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, index, ctx.resultCode,
                                ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                .countAndSumWithDetail(ctx.span1);
                    } else {
                        scenarioStat.stat("4", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, index, ctx.resultCode,
                                ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                .countAndSum(ctx.span1);
                    }
                }
            }
        }
    }

    /**
     * Writes tair records keyed with the raw callback message after the method name; unlike
     * statTddl, no empty-string default is applied before it enters the keys. Scenario records
     * start with "5".
     */
    private void statTair(StatLogger statLogger, final RpcContext_inner ctx) {
        String flowTestToken = getFlowTestToken(ctx);
        String appInfo = getAppInfo(ctx);
        String scenario = getScenario(ctx);
        String dpath = getDpathValue(ctx);
        String warmUp = getWarmUpSign(ctx);
        if (EagleEyeConfig.rtDistribution(ctx)) {
            // Tair records have no delay variants; only rtDistribution chooses between
            // countAndSumWithDetail and countAndSum.
            statLogger.stat(flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.callBackMsg, ctx.resultCode, scenario, dpath, warmUp)
                    .countAndSumWithDetail(ctx.span1);

        } else {
            statLogger.stat(flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.callBackMsg, ctx.resultCode, scenario, dpath, warmUp)
                    .countAndSum(ctx.span1);
        }

        // The push reads the callback message through ctx.getCallBackMsg() rather than the field
        // used in the keys above.
        statSecondsPush(5, "TAIR", null, ctx.getServiceName(), ctx.getMethodName(), ctx.getTraceName(), ctx.getResultCode(),
                ctx.getTimeSpan1(), ctx.getCallBackMsg(), flowTestToken, appInfo, scenario, dpath, warmUp);
        if (EagleEyeConfig.enableRecordQps) {
            qpsStat.stat("tair", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.callBackMsg, ctx.resultCode, scenario, dpath, warmUp)
                    .perSecondCount();
        }

        if (EagleEyeConfig.enableScenario && ctx.getScenarios() != null && !ctx.getScenarios().isEmpty()) {
            for (Map.Entry<String, Scenario> entry : ctx.getScenarios().entrySet()) {
                if (entry.getValue().isStat()) {

                    String sourceTraceName = entry.getValue().isSourceDetail() ? reduceTraceName(ctx.sourceTraceName) : "";
                    String sourceServiceName = entry.getValue().isSourceDetail() ? ctx.sourceServiceName : "";
                    String sourceMethodName = entry.getValue().isSourceDetail() ? ctx.sourceMethodName : "";

                    if (EagleEyeConfig.rtDistribution(ctx)) {
                        scenarioStat
                                .stat("5", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.callBackMsg, ctx.resultCode,
                                        ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                .countAndSumWithDetail(ctx.span1);
                    } else {
                        scenarioStat
                                .stat("5", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.callBackMsg, ctx.resultCode,
                                        ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                .countAndSum(ctx.span1);
                    }
                }
            }
        }
    }

    /**
     * Client-side hsf stats go through statHsf with the client tag, which also makes its scenario
     * records start with "1".
     */
    private void statHsfClient(StatLogger statLogger, final RpcContext_inner ctx) {
        statHsf(statLogger, ctx, HSF_CLIENT);
    }

    /**
     * Server-side hsf stats are followed by EpmIntercepter.exeEagleEye, which the client path does
     * not call.
     */
    private void statHsfServer(StatLogger statLogger, final RpcContext_inner ctx) {
        statHsf(statLogger, ctx, HSF_SERVER);
        // Runs only after the hsf, push, QPS and scenario writes in statHsf have finished.
        EpmIntercepter.exeEagleEye(ctx);
    }

    /**
     * Shared by client and server: the tag is the second key element in the hsf and QPS records,
     * and decides "1" or "2" as the first element of scenario records. hsf keys carry the biz
     * result code, which getBizResultCode returns only for the "01" and "02" result codes under
     * the config flags.
     */
    private void statHsf(StatLogger statLogger, final RpcContext_inner ctx, String tag) {
        String bizResultCode = getBizResultCode(ctx);
        String flowTestToken = getFlowTestToken(ctx);
        String appInfo = getAppInfo(ctx);
        String scenario = getScenario(ctx);
        String dpath = getDpathValue(ctx);
        String warmUp = getWarmUpSign(ctx);
        if (EagleEyeConfig.rtDistribution(ctx)) {
            statLogger
                    .stat(flowTestToken, tag, appInfo, ctx.serviceName, ctx.methodName, ctx.resultCode, bizResultCode, scenario, dpath, warmUp)
                    .countAndSumWithDetail(ctx.span1);
        } else {
            statLogger
                    .stat(flowTestToken, tag, appInfo, ctx.serviceName, ctx.methodName, ctx.resultCode, bizResultCode, scenario, dpath, warmUp)
                    .countAndSum(ctx.span1);
        }

        // Rpc type 2 is pushed for both sides; only the tag tells client and server pushes apart.
        statSecondsPush(2, "HSF", tag, ctx.getServiceName(), ctx.getMethodName(), ctx.getTraceName(), ctx.getResultCode(),
                ctx.getTimeSpan1(), bizResultCode, flowTestToken, appInfo, scenario, dpath, warmUp);

        if (EagleEyeConfig.enableRecordQps) {
            qpsStat.stat("hsf", flowTestToken, tag, appInfo, ctx.serviceName, ctx.methodName, ctx.resultCode, bizResultCode, scenario, dpath, warmUp)
                    .perSecondCount();
        }

        if (EagleEyeConfig.enableScenario && ctx.getScenarios() != null && !ctx.getScenarios().isEmpty()) {
            for (Map.Entry<String, Scenario> entry : ctx.getScenarios().entrySet()) {
                if (entry.getValue().isStat()) {

                    String sourceTraceName = entry.getValue().isSourceDetail() ? reduceTraceName(ctx.sourceTraceName) : "";
                    String sourceServiceName = entry.getValue().isSourceDetail() ? ctx.sourceServiceName : "";
                    String sourceMethodName = entry.getValue().isSourceDetail() ? ctx.sourceMethodName : "";

                    if (EagleEyeConfig.rtDistribution(ctx)) {
                        // The tag is compared by reference, so scenario type "1" needs the
                        // HSF_CLIENT constant itself, as statHsfClient passes it.
                        scenarioStat
                                .stat((tag == HSF_CLIENT) ? "1" : "2", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.resultCode,
                                        bizResultCode, ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName,
                                        sourceMethodName).countAndSumWithDetail(ctx.span1);
                    } else {
                        scenarioStat
                                .stat((tag == HSF_CLIENT) ? "1" : "2", flowTestToken, appInfo, ctx.serviceName, ctx.methodName, ctx.resultCode,
                                        bizResultCode, ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName,
                                        sourceMethodName).countAndSum(ctx.span1);
                    }
                }
            }
        }
    }

    /**
     * Logs metaq calls with the method name cut before its second colon. Example: "a:b:c:d" gives
     * p=1, then p=3, so "a:b" is logged. A null name, a name with no colon, one starting with a
     * colon, or one with only one colon makes the method return at once and write nothing, not
     * even the push.
     */
    private void statMetaQ(StatLogger statLogger, final RpcContext_inner ctx) {
        String meth = ctx.methodName;
        if (meth == null) {
            return;
        }
        // A result of 0 or -1 ends the method, so the part before the first colon is never empty.
        int p = meth.indexOf(':');
        if (p <= 0) {
            return;
        }
        // Searching from p + 1 finds the second colon; -1 means there is none and the method
        // returns.
        p = meth.indexOf(':', p + 1);
        if (p <= 0 || p <= meth.indexOf(':')) {
            return;
        }
        // The cut name is used in the metaq, QPS and scenario keys; the push below still receives
        // the full method name from ctx.getMethodName().
        meth = meth.substring(0, p);
        String flowTestToken = getFlowTestToken(ctx);
        String appInfo = getAppInfo(ctx);
        String scenario = getScenario(ctx);
        String dpath = getDpathValue(ctx);
        String warmUp = getWarmUpSign(ctx);
        if (EagleEyeConfig.rtDistribution(ctx)) {
            if (ctx.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                statLogger.stat(flowTestToken, appInfo, ctx.serviceName, meth, ctx.resultCode, scenario, dpath, warmUp)
                        .countAndMultiSumWithDetail(ctx.span1, ctx.getDelay0(), ctx.getDelay1());
            } else {
                statLogger.stat(flowTestToken, appInfo, ctx.serviceName, meth, ctx.resultCode, scenario, dpath, warmUp)
                        .countAndSumWithDetail(ctx.span1);
            }
        } else {
            if (ctx.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                statLogger
                        .stat(flowTestToken, appInfo, ctx.serviceName, meth, ctx.resultCode, scenario, dpath, warmUp)
                        .countAndMultiSum(ctx.span1, ctx.getDelay0(), ctx.getDelay1());
            } else {
                statLogger.stat(flowTestToken, appInfo, ctx.serviceName, meth, ctx.resultCode, scenario, dpath, warmUp)
                        .countAndSum(ctx.span1);
            }
        }

        // Pushed with the full, uncut method name, so a service-and-method match in
        // statSecondsPush compares against the original name.
        statSecondsPush(13, "METAQ", null, ctx.getServiceName(), ctx.getMethodName(), ctx.getTraceName(), ctx.getResultCode(),
                ctx.getTimeSpan1(), ctx.getCallBackMsg(), flowTestToken, appInfo, scenario, dpath, warmUp);

        if (EagleEyeConfig.enableRecordQps) {
            // The QPS key uses the cut name, matching the metaq record key.
            qpsStat.stat("metaq", flowTestToken, appInfo, ctx.serviceName, meth, ctx.resultCode, scenario, dpath, warmUp).perSecondCount();
        }

        if (EagleEyeConfig.enableScenario && ctx.getScenarios() != null && !ctx.getScenarios().isEmpty()) {
            for (Map.Entry<String, Scenario> entry : ctx.getScenarios().entrySet()) {
                if (entry.getValue().isStat()) {

                    String sourceTraceName = entry.getValue().isSourceDetail() ? reduceTraceName(ctx.sourceTraceName) : "";
                    String sourceServiceName = entry.getValue().isSourceDetail() ? ctx.sourceServiceName : "";
                    String sourceMethodName = entry.getValue().isSourceDetail() ? ctx.sourceMethodName : "";

                    if (EagleEyeConfig.rtDistribution(ctx)) {
                        if (ctx.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                            scenarioStat.stat("13", flowTestToken, appInfo, ctx.serviceName, meth, ctx.resultCode,
                                    ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                    .countAndMultiSumWithDetail(ctx.span1, ctx.getDelay0(), ctx.getDelay1());
                        } else {
                            scenarioStat.stat("13", flowTestToken, appInfo, ctx.serviceName, meth, ctx.resultCode,
                                    ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                    .countAndSumWithDetail(ctx.span1);
                        }
                    } else {
                        if (ctx.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                            scenarioStat.stat("13", flowTestToken, appInfo, ctx.serviceName, meth, ctx.resultCode,
                                    ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                    .countAndMultiSum(ctx.span1, ctx.getDelay0(), ctx.getDelay1());
                        } else {
                            scenarioStat.stat("13", flowTestToken, appInfo, ctx.serviceName, meth, ctx.resultCode,
                                    ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName).countAndSum(ctx.span1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the app-info key element in one of two formats, chosen by
     * EagleEyeConfig.isV2LogFormat or EagleEye.customAppInfo.
     */
    private final String getAppInfo(final AbstractContext ctx) {
        if (EagleEyeConfig.isV2LogFormat || EagleEye.customAppInfo) {
            StringBuffer appInfo = new StringBuffer();
            appInfo.append(EagleEye.appName).append(APP_INFO_SEPARATOR).append(EagleEye.groupName).append(APP_INFO_SEPARATOR).append(EagleEye.unit).append(APP_INFO_SEPARATOR).append(EagleEye.idc).append(APP_INFO_SEPARATOR);
            // A null or empty remote app name picks the remote IP instead, so the string always
            // has the four local fields and a trailing separator first.
            if (ctx.getRemoteAppName() != null && !ctx.getRemoteAppName().isEmpty()) {
                appInfo.append(ctx.getRemoteAppName()).append(APP_INFO_SEPARATOR).append(ctx.getRemoteGroupName()).append(APP_INFO_SEPARATOR).append(ctx.getRemoteUnit()).append(APP_INFO_SEPARATOR).append(ctx.getRemoteIdc());
            } else {
                appInfo.append(ctx.getRemoteIp());
            }
            return appInfo.toString();
        } else {
            // The other format reads the remoteIp field directly rather than getRemoteIp().
            String remoteIp = ctx.remoteIp;
            // Example: remote IP R and a local "rci" attribute C give "R/C"; a null or empty
            // attribute gives just R.
            String remoteContainerId = ctx.getLocalAttribute("rci");
            if (remoteContainerId != null && remoteContainerId.length() > 0) {
                return remoteIp + '/' + remoteContainerId;
            } else {
                return remoteIp;
            }
        }
    }

    /**
     * The user-data value "t" becomes the first element of most keys; a missing value becomes ""
     * so keys keep a fixed length.
     */
    private final String getFlowTestToken(final AbstractContext ctx) {
        return EagleEyeCoreUtils.defaultIfNull(ctx.getUserData("t"), "");
    }

    /**
     * The user-data value "wu" fills the warm-up slot in the keys; a missing value becomes "".
     */
    private final String getWarmUpSign(final AbstractContext ctx) {
        return EagleEyeCoreUtils.defaultIfNull(ctx.getUserData("wu"), "");
    }

    /**
     * Returns the "rc" local attribute only when the result code and config allow it, and "" in
     * every other case. Example: result code "01", enableBizCodeStatWhenResultFailed on, the "all"
     * flag off, and a list holding "X" give "X" for rc "X" and "" for rc "Y".
     */
    private final String getBizResultCode(final AbstractContext ctx) {
        final String bizResultCode = ctx.getLocalAttribute("rc");
        if (bizResultCode == null) {
            return "";
        } else {
            // Only result codes "02" and "01" can let a biz code through; each has its own enable
            // flag, its own "all" flag and its own allow-list.
            if ("02".equals(ctx.resultCode)) {
                if (EagleEyeConfig.enableBizCodeStatWhenResultRpcError) {
                    if (EagleEyeConfig.allBizCodeStatWhenResultRpcError || EagleEyeConfig.listBizCodeStatWhenResultRpcError.contains(bizResultCode)) {
                        return bizResultCode;
                    }
                }
            } else if ("01".equals(ctx.resultCode)) {
                if (EagleEyeConfig.enableBizCodeStatWhenResultFailed) {
                    if (EagleEyeConfig.allBizCodeStatWhenResultFailed || EagleEyeConfig.listBizCodeStatWhenResultFailed.contains(bizResultCode)) {
                        return bizResultCode;
                    }
                }
            }

            // Reached when the result code is neither "01" nor "02", or when the flags or list
            // reject the code.
            return "";
        }
    }

    /**
     * The "sn" local attribute fills the scenario slot in the main and QPS keys; scenario records
     * use the name from ScenarioUtils instead.
     */
    private final String getScenario(final AbstractContext ctx) {
        return EagleEyeCoreUtils.defaultIfNull(ctx.getLocalAttribute("sn"), "");
    }

    /**
     * The user-data value "dpath_env" fills the dpath slot; a missing value becomes "".
     */
    private final String getDpathValue(final AbstractContext ctx) {
        return EagleEyeCoreUtils.defaultIfNull(ctx.getUserData("dpath_env"), "");
    }

    /**
     * Both bounds are inclusive: 90 and 99 are custom, 89 and 100 are not.
     */
    private final boolean isCustomRpc(final int rpcType) {
        return (rpcType >= 90 && rpcType <= 99);
    }

    /**
     * Writes custom-call records to customStat, customQpsStat and scenarioStat, all keyed first by
     * type and rpc name. A null type becomes the numeric rpc type as a string, and a null rpc name
     * becomes the "rpcName" local attribute or "UNKNOWN". The counter choice follows the same
     * four-way rtDistribution and delay rule as statNotify.
     */
    private final void statCustomRpc(final RpcContext_inner ctx, final String appInfo, final String serviceName, final String methodName,
            String type, String rpcName) {
        // Example: rpc type 93 with a null type gives "93"; type 25 arrives here with "91" already
        // set, so no default is applied.
        if (type == null) {
            type = Integer.toString(ctx.getRpcType());
        }
        // The default is applied here, so the push and the QPS and scenario keys below all carry
        // the same resolved rpc name.
        if (rpcName == null) {
            rpcName = EagleEyeCoreUtils.defaultIfNull(ctx.getLocalAttribute("rpcName"), "UNKNOWN");
        }
        final String flowTestToken = getFlowTestToken(ctx);
        // The "opType" local attribute takes the index slot, defaulted to "" like the tddl index.
        final String index = EagleEyeCoreUtils.defaultIfNull(ctx.getLocalAttribute("opType"), "");
        final String resultCode = ctx.getResultCode();
        final String bizResultCode = getBizResultCode(ctx);
        final String scenario = getScenario(ctx);
        final String dpath = getDpathValue(ctx);
        final String warmUp = getWarmUpSign(ctx);
        // The same four counters as statNotify, chosen by rtDistribution and by a non-null delay0
        // with message delay stats on.
        if (EagleEyeConfig.rtDistribution(ctx)) {
            if (ctx.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                customStat
                        .stat(type, rpcName, flowTestToken, appInfo, serviceName, methodName, index,
                                resultCode, bizResultCode, scenario, dpath, warmUp)
                        .countAndMultiSumWithDetail(ctx.span1, ctx.getDelay0(), ctx.getDelay1());
            } else {
                customStat
                        .stat(type, rpcName, flowTestToken, appInfo, serviceName, methodName, index,
                                resultCode, bizResultCode, scenario, dpath, warmUp)
                        .countAndSumWithDetail(ctx.span1);
            }
        } else {
            if (ctx.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                customStat
                        .stat(type, rpcName, flowTestToken, appInfo, serviceName, methodName, index,
                                resultCode, bizResultCode, scenario, dpath, warmUp)
                        .countAndMultiSum(ctx.span1, ctx.getDelay0(), ctx.getDelay1());
            } else {
                customStat
                        .stat(type, rpcName, flowTestToken, appInfo, serviceName, methodName, index,
                                resultCode, bizResultCode, scenario, dpath, warmUp)
                        .countAndSum(ctx.span1);
            }
        }

        // The push uses the numeric rpc type even when type was given as a string, so type 25 is
        // pushed as 25, not 91, with rpc name "HTTP".
        statSecondsPush(ctx.getRpcType(), rpcName, null, ctx.getServiceName(), ctx.getMethodName(), ctx.getTraceName(), resultCode,
                ctx.getTimeSpan1(), bizResultCode, flowTestToken, appInfo, scenario, dpath, warmUp);

        if (EagleEyeConfig.enableRecordQps) {
            // Custom QPS counts go to their own logger, keyed exactly like customStat records.
            customQpsStat
                    .stat(type, rpcName, flowTestToken, appInfo, serviceName, methodName, index, resultCode, bizResultCode, scenario, dpath, warmUp)
                    .perSecondCount();
        }

        // Custom scenario keys start with the same type and rpc name as the custom record, not a
        // fixed type string as in the other helpers.
        if (EagleEyeConfig.enableScenario && ctx.getScenarios() != null && !ctx.getScenarios().isEmpty()) {
            for (Map.Entry<String, Scenario> entry : ctx.getScenarios().entrySet()) {
                if (entry.getValue().isStat()) {

                    String sourceTraceName = entry.getValue().isSourceDetail() ? reduceTraceName(ctx.sourceTraceName) : "";
                    String sourceServiceName = entry.getValue().isSourceDetail() ? ctx.sourceServiceName : "";
                    String sourceMethodName = entry.getValue().isSourceDetail() ? ctx.sourceMethodName : "";

                    if (EagleEyeConfig.rtDistribution(ctx)) {
                        if (ctx.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                            // The delay values go into the scenario record under the same
                            // condition as in the custom record above.
                            scenarioStat.stat(type, rpcName, flowTestToken, appInfo, serviceName, methodName, index,
                                    resultCode, bizResultCode, ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                    .countAndMultiSumWithDetail(ctx.span1, ctx.getDelay0(), ctx.getDelay1());
                        } else {
                            scenarioStat.stat(type, rpcName, flowTestToken, appInfo, serviceName, methodName, index,
                                    resultCode, bizResultCode, ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                    .countAndSumWithDetail(ctx.span1);
                        }
                    } else {
                        if (ctx.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                            scenarioStat.stat(type, rpcName, flowTestToken, appInfo, serviceName, methodName, index,
                                    resultCode, bizResultCode, ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName)
                                    .countAndMultiSum(ctx.span1, ctx.getDelay0(), ctx.getDelay1());
                        } else {
                            scenarioStat.stat(type, rpcName, flowTestToken, appInfo, serviceName, methodName, index,
                                    resultCode, bizResultCode, ScenarioUtils.getScenarioName(entry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName).countAndSum(ctx.span1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes null type and rpc name, so both are taken from the context in the full overload.
     */
    private final void statCustomRpc(final RpcContext_inner ctx, final String appInfo, final String serviceName, final String methodName) {
        statCustomRpc(ctx, appInfo, serviceName, methodName, null, null);
    }

    /**
     * Adds a per-second push record to tempPushStat, but only for traces or service-method pairs
     * listed in EagleEyeMqttConfig. Every caller passes its app-info string as remoteIp and its
     * warm-up sign as warnUp. Any Throwable is caught and dropped, so push problems never reach
     * the stat-logging callers.
     */
    private void statSecondsPush(int rpcType, String rpcName, String tag, String serviceName, String methodName, String traceName,
                                      String resultCode, int span1, String callBackMsg, String flowTestToken,
                                      String remoteIp, String scenario, String dpath, String warnUp) {
        try {
            // Checked first, so with pushing disabled no lookup or record is made.
            if (!EagleEyeMqttConfig.enable) {
                return;
            }

            // A non-empty trace name picks the trace branch, where the method slot is left empty;
            // callers other than afterEndTrace pass ctx.getTraceName(), so their contexts use this
            // branch whenever that name is set.
            if (traceName != null && !traceName.isEmpty()) {
                if (EagleEyeMqttConfig.traces.contains(traceName)) {
                    tempPushStat
                        .stat(rpcType + "", rpcName, tag, traceName, "", resultCode, callBackMsg, flowTestToken, remoteIp, scenario, dpath, warnUp)
                        .countAndSum(span1);
                }
            } else {
                // With no trace name, a record is written only when the service is a key in
                // services and its mapped value equals methodName exactly. Example: services
                // mapping S to m matches S with m but not S with n.
                if (EagleEyeMqttConfig.services.containsKey(serviceName) && methodName.equals(EagleEyeMqttConfig.services.get(serviceName))) {
                    tempPushStat
                        .stat(rpcType + "", rpcName, tag, serviceName, methodName, resultCode, callBackMsg, flowTestToken, remoteIp, scenario, dpath, warnUp)
                        .countAndSum(span1);
                }
            }
        } catch (Throwable t) {
        }
    }
}
