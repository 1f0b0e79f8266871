/*
 * Writes dump records of call parameters, return values and matched scenario names to the "atp"
 * trace logger, keyed to the current trace. Data is either logged at once or stashed on a context
 * as attachments. doSoftDump stashes its arguments unless dumping is forced or requested by user
 * data. dumpParams and dumpBizParam stash parameters that dumpReturn later joins with the return
 * value and then removes. All four entry points target the active local context when there is one,
 * else the RPC context, so stashing and reading meet on the same object.
 */
package com.taobao.eagleeye;

import com.alibaba.apm.scenario.rule.Scenario;
import com.taobao.eagleeye.json.EagleEyeJSONImpl;

class AtpTraceClient {
    
    /**
     * Destination of every line written through the short doHardDump overload; the long overload
     * takes its own logger.
     */
    private static final TraceLogger  traceLogger          = EagleEye.traceLogger("atp", 50L);

    /**
     * Default separator between consecutive params; the next constant separates the params block,
     * the object, the scenario names and the optional user data.
     */
    private static final char         DUMP_PARAM_SEPARATOR  = (char) 0x12;
    private static final char         DUMP_OBJECT_SEPARATOR = (char) 0x14;

    private static final int          DEFAULT_BUFFER_SIZE   = 4096;

    /**
     * Volatile so that a change made by setEnableForceLogDump is seen by threads in doSoftDump
     * without locking; when true, every soft dump is logged at once instead of stashed.
     */
    private static volatile boolean   forceLogDump          = false;

    private static final String       TRACE_APP_ID          = "trace";
    private static final String       HSF_CLIENT_APP_ID     = "hsfClient";
    private static final String       HSF_SERVER_APP_ID     = "hsfServer";
    private static final String       NOTIFY_SEND_APP_ID    = "notifySend";
    private static final String       NOTIFY_RECV_APP_ID    = "notifyRecv";
    private static final String       METAQ_SEND_APP_ID     = "metaqSend";
    private static final String       METAQ_RECV_APP_ID     = "metaqRecv";
    private static final String       TAIR_APP_ID           = "tair";
    private static final String       TDDL_APP_ID           = "tddl";
    private static final String       LOCAL_APP_ID          = "local";
    private static final String       CUSTOM_APP_ID         = "custom";

    public static final String        DUMP_TOKEN            = "dump";

    static final String               DUMP_ARGS_ATTACHMENT_KEY        = "_DUMP_ARGS";
    static final String               DUMP_PARAMS_ATTACHMENT_KEY      = "_DUMP_PARAMS";
    static final String               DUMP_BIZ_PARAMS_ATTACHMENT_KEY  = "_DUMP_BIZ_PARAMS";

    static void setEnableForceLogDump(boolean enableForceLogDump) {
        // Writes and self-logs only on a real change, so repeated calls with the same value log
        // nothing.
        if (enableForceLogDump != AtpTraceClient.forceLogDump) {
            if (enableForceLogDump) {
                EagleEye.selfLog("[INFO] force log dump is enabled");
                AtpTraceClient.forceLogDump = true;
            } else {
                EagleEye.selfLog("[INFO] force log dump is disabled");
                AtpTraceClient.forceLogDump = false;
            }
        }
    }

    static boolean getEnableForceLogDump() {
        return AtpTraceClient.forceLogDump;
    }

    static void doSoftDump(String appId, String operationKey, Object obj, Object... params) {
        RpcContext_inner ctx = EagleEye.getRpcContext();
        // With no context, or with dumping disabled in EagleEye, nothing is logged or stashed.
        if (ctx == null || !EagleEye.isLogDumpEnabled()) {
            return;
        }

        AbstractContext tctx = ctx.isLocalContextActive() ? ctx.getCurrentLocalContext() : ctx;
        // The dump user-data number is read from the RPC context even when tctx is a local
        // context. Without it or forced mode, one Object[] of {appId, operationKey, obj, params}
        // is stored, with params kept as a single element.
        if (EagleEyeCoreUtils.parseUserDataNumber(ctx, DUMP_TOKEN) > 0 || forceLogDump) {
            doHardDump(tctx, appId, operationKey, obj, params);
        } else {
            Object[] dumpArgs = new Object[] { appId, operationKey, obj, params };
            tctx.putAttachment(DUMP_ARGS_ATTACHMENT_KEY, dumpArgs);
        }
    }

    static void doHardDump(AbstractContext ctx, String appId, String operationKey, Object obj, Object... params) {
        doHardDump(traceLogger, true, DUMP_PARAM_SEPARATOR, DUMP_OBJECT_SEPARATOR, ctx, appId,
                operationKey, obj, params);
    }

    /**
     * Builds one line in this order: params joined by kvSept, entrySept and obj, entrySept and the
     * scenario names, then entrySept and user data when a scenario asks for it. Example: params
     * {a, null} and obj void.class give JSON(a), kvSept, NULL, entrySept, VOID, entrySept, names.
     * Null or empty params make the line start with entrySept. Any exception is self-logged and
     * the line is dropped.
     */
    static void doHardDump(TraceLogger traceLogger, boolean writeMapNullValue, char kvSept,
            char entrySept, AbstractContext ctx, String appId, String operationKey, Object obj,
            Object... params) {
        StringBuilder appender = new StringBuilder(DEFAULT_BUFFER_SIZE);
        try {
            if (null != params && params.length > 0) {
                // Params use the two-argument appendObj, so they always write map null values,
                // whatever writeMapNullValue says.
                appendObj(params[0], appender);
                for (int i = 1; i < params.length; i++) {
                    appender.append(kvSept);
                    appendObj(params[i], appender);
                }
            }
            appender.append(entrySept);
            appendObj(obj, appender, writeMapNullValue);

            appender.append(entrySept);
            // ctx must be non-null: it is read here, and a null would end in the catch below.
            appendObj(ctx.getScenarios().keySet(), appender, writeMapNullValue);

            // User data is added only if at least one matched scenario has dump set; the loop
            // stops at the first one.
            boolean addUserData = false;
            for (Scenario one : ctx.getScenarios().values()) {
                if (one.isDump()) {
                    addUserData = true;
                    break;
                }
            }
            if (addUserData) {
                appender.append(entrySept);
                appendObj(ctx.exportPrintableUserData(), appender, writeMapNullValue);
            }
            BaseContext biz = createLogContext(ctx);
            biz.serviceName = appId;
            biz.methodName = operationKey;
            biz.callBackMsg = appender.toString();
            traceLogger.logLine(biz);
        } catch (Exception e) {
            EagleEye.selfLog("[WARN] AtpTraceClient exception, appId=" + appId + ", operationKey="
                    + operationKey, e);
        }
    }

    /**
     * With a context, the id is the rpc id plus ':' and the local id when one exists, e.g. rpc id
     * 0.1 and local id 2 give 0.1:2, and the log type is the "t" user-data number. Without a
     * context, a fresh trace id, id "9" and type 0 are used.
     */
    private static BaseContext createLogContext(AbstractContext ctx) {
        String traceId, rpcAndLocalId;
        int logType;

        if (ctx == null) {
            traceId = EagleEye.generateTraceId(null);
            rpcAndLocalId = "9";
            logType = 0;
        } else {
            traceId = ctx.getTraceId();
            if (ctx.getLocalId() != null) {
                rpcAndLocalId = ctx.getRpcId() + ":" + ctx.getLocalId();
            } else {
                rpcAndLocalId = ctx.getRpcId();
            }
            logType = EagleEyeCoreUtils.parseUserDataNumber(ctx, "t");
        }

        BaseContext biz = new BaseContext(traceId, rpcAndLocalId);
        biz.logType = logType;
        return biz;
    }

    private static void appendObj(Object obj, StringBuilder appender) {
        appendObj(obj, appender, true);
    }

    private static void appendObj(Object obj, StringBuilder appender, boolean writeMapNullValue) {
        // void.class is tested before null so a void return prints as VOID; null prints as NULL,
        // and anything else is JSON.
        if (void.class == obj) {
            appender.append("VOID");
        } else if (null == obj) {
            appender.append("NULL");
        } else {
            appender.append(EagleEyeJSONImpl.toJSONString(obj, writeMapNullValue));
        }
    }

    /**
     * Checks the global dumpEnable switch first, then stashes params when f forces it, the
     * context's dump flag is set, or EagleEyeConfig.isDump() holds.
     */
    public static void dumpParams(RpcContext_inner ctx, boolean f, Object... params) {
        if (!EagleEyeConfig.dumpEnable) {
            return;
        }
        if (ctx == null) {
            return;
        }
        AbstractContext tctx = ctx.isLocalContextActive() ? ctx.getCurrentLocalContext() : ctx;
        if (f || tctx.dump || EagleEyeConfig.isDump()) {
            tctx.putAttachment(DUMP_PARAMS_ATTACHMENT_KEY, params);
        }
    }

    public static void dumpParams(RpcContext_inner ctx, Object... params) {
        dumpParams(ctx, false, params);
    }

    public static void dumpReturn(RpcContext_inner ctx, Object returnObj) {
        if (!EagleEyeConfig.dumpEnable) {
            return;
        }
        if (ctx == null) {
            return;
        }
        AbstractContext tctx = ctx.isLocalContextActive() ? ctx.getCurrentLocalContext() : ctx;
        if (tctx.dump || EagleEyeConfig.isDump()) {
            // The two stashed arrays go in as two params, so each appears as one JSON value, or
            // NULL if never stashed, before the return value. Both are removed afterwards so a
            // later return on this context does not repeat them.
            doHardDump(tctx, getAppId(tctx), getOperationKey(tctx), returnObj, tctx
                    .getAttachment(DUMP_PARAMS_ATTACHMENT_KEY), tctx
                    .getAttachment(DUMP_BIZ_PARAMS_ATTACHMENT_KEY));
            tctx.removeAttachment(DUMP_PARAMS_ATTACHMENT_KEY);
            tctx.removeAttachment(DUMP_BIZ_PARAMS_ATTACHMENT_KEY);
        }
    }

    /**
     * Maps the context's rpc type to a fixed label. Types 90 to 96 use the rpcName local attribute
     * when it is set, and any unlisted type stays custom.
     */
    private static String getAppId(AbstractContext ctx) {
        String appId = CUSTOM_APP_ID;
        switch (ctx.getRpcType()) {
            case 0:
                appId = TRACE_APP_ID;
                break;
            case 1:
                appId = HSF_CLIENT_APP_ID;
                break;
            case 2:
                appId = HSF_SERVER_APP_ID;
                break;
            case 3:
                appId = NOTIFY_SEND_APP_ID;
                break;
            case 4:
                appId = TDDL_APP_ID;
                break;
            case 5:
                appId = TAIR_APP_ID;
                break;
            case 13:
                appId = METAQ_SEND_APP_ID;
                break;
            case 40:
                appId = LOCAL_APP_ID;
                break;
            case 252:
                appId = METAQ_RECV_APP_ID;
                break;
            case 254:
                appId = NOTIFY_RECV_APP_ID;
                break;
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
                appId = ctx.getLocalAttribute("rpcName") != null ? ctx
                        .getLocalAttribute("rpcName") : CUSTOM_APP_ID;
                break;
            default:
                break;
        }
        return appId;
    }

    private static String getOperationKey(AbstractContext ctx) {
        // Types 0 and 90 use the trace name; every other type joins service and method with '@',
        // e.g. Foo and bar give Foo@bar.
        switch (ctx.getRpcType()) {
            case 0:
            case 90:
                return ctx.getTraceName();
            default:
                return ctx.getServiceName() + '@' + ctx.getMethodName();
        }
    }

    /**
     * Unlike dumpParams, this takes the context from EagleEye and ignores the dumpEnable switch;
     * in this class the stash is logged only by a later dumpReturn.
     */
    public static void dumpBizParam(Object... params) {
        RpcContext_inner ctx = EagleEye.getRpcContext();
        if (ctx == null) {
            return;
        }
        // Stored on the context dumpReturn reads them from: the active local context, if any.
        AbstractContext tctx = ctx.isLocalContextActive() ? ctx.getCurrentLocalContext() : ctx;
        if (tctx.dump || EagleEyeConfig.isDump()) {
            tctx.putAttachment(DUMP_BIZ_PARAMS_ATTACHMENT_KEY, params);
        }
    }

    private static final String getRootCauseMessage(Throwable t) {
        if (t == null) {
            return null;
        }

        Throwable cause;
        while ((cause = t.getCause()) != null) {
            t = cause;
        }

        return t.getMessage();
    }
}
