/*
 * Turns business log calls into ELog statistics and detail records and hands them to the EagleEye
 * or ARMS stat and store servers, chosen by ELogConfig. The processDetail overloads fill missing
 * fields with nulls and funnel into the fifteen-argument form. That form reads trace ids from the
 * SpanContext and flattens the throwable and its direct cause into name, message and stack
 * strings. It then counts the error through the private processStat, writes an encoded detail line
 * when detail output is on, and marks the span as having an exception. Every entry point does
 * nothing while ELog is disabled.
 */
package com.alibaba.apm.elog;

import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.stat.ArmsStatServer;
import com.alibaba.apm.common.stat.EagleEyeStatServer;
import com.alibaba.apm.common.store.ArmsStoreServer;
import com.alibaba.apm.common.store.EagleEyeStoreServer;
import com.alibaba.apm.elog.config.ELogConfig;
import com.alibaba.apm.utils.CommonUtil;
import com.alibaba.apm.utils.EagleEyeCoreUtil;
import com.alibaba.apm.utils.EagleEyeEncoder;

import java.util.HashMap;

public class ELogProcessor {


    /**
     * Cap for titles, exception messages and the domain and name strings passed through format.
     */
    private static final int MAX_SHORT_LENGTH = 256;


    /**
     * Soft cap for the joined stack string and the builder's starting capacity; the frame that
     * crosses it is still kept.
     */
    private static final int MAX_LONG_LENGTH = 4096;

    private static final String STACK_TRACE_DELIMITER = ";";

    private static final String ENTRY_DELIMITER = "|";




    /**
     * Counts one event carrying the given sum; only the top stack frame of t is used here,
     * whatever the stack-trace setting.
     */
    public static void processStat(String bizDomain, String bizName, long sum, Throwable t) {
        if (!ELogConfig.isEnableELog()) {
            return;
        }

        // All three stay null without a throwable, which leaves those key positions null in the
        // stat.
        String excName = null;
        String excMsg = null;
        String excStack = null;
        if (t != null) {
            excName = t.getClass().getName();
            excMsg = format(t.getMessage());
            excStack = buildFirstStackTrace(t);
        }

        processStat(bizDomain, bizName, null, sum, excName, excMsg, excStack);
    }


    private static void processStat(String bizDomain, String bizName, String service, long sum, String excName, String excMsg, String excStack) {
        if (!ELogConfig.isEnableELog()) {
            return;
        }

        String ip = EagleEyeCoreUtil.getLocalAddress();
        // Key order is fixed: ip, domain, name, service, exception name, message, stack. Domain
        // and name are escaped here, while the exception strings arrive already formatted by the
        // callers; count is always 1.
        String[] keys = new String[] {ip, format(bizDomain), format(bizName), service, excName, excMsg, excStack};

        if (ELogConfig.isUnderEagleEyeEnvironment()) {
            EagleEyeStatServer.getInstance().countAndSum(ELogConfig.getELogStatKey(), keys, 1, sum);
        } else {
            ArmsStatServer.getInstance().countAndSum(ELogConfig.getELogStatKey(), keys, 1, sum);
        }
    }


    public static void processDetail(String level, String content, String title,
                                     Throwable throwable, SpanContext ctx) {

        // (Integer) null selects the overload with indexCode: an untyped null in that position
        // would also fit the overload whose seventh parameter is a String, making the call
        // ambiguous.
        processDetail(level, content, title, null, null, null,
                (Integer) null, null, null, null, null, throwable, ctx);
    }


    public static void processDetail(String level, String content, String title, String bizDomain, String kvJson,
                                     Throwable throwable, SpanContext ctx) {

        processDetail(level, content, title, null, null, null,
                null, null, bizDomain, kvJson, null, throwable, ctx);
    }


    public static void processDetail(String level, String content, String title, String bizDomain, String kvJson,
                                     String appendMsg, Throwable throwable, SpanContext ctx) {
        processDetail(level, content, title, null, null, null,
                null, null, bizDomain, kvJson, appendMsg, throwable, ctx);
    }


    public static void processDetail(String level, String content, String title, String bizId,
                                     String bizIndex, String indexName, Integer indexCost,
                                     String bizDomain, String kvJson, Throwable throwable, SpanContext ctx) {

        // indexCode becomes "" here, while the shorter overloads pass null.
        processDetail(level, content, title, bizId, bizIndex, indexName, indexCost, "",
                bizDomain, kvJson, null, throwable, ctx);
    }


    /**
     * By position, owner goes to level, url to content, spendTime to title, resultCode to bizId,
     * response to bizIndex, errMsgSimple to indexName, statusCode to indexCost, errMsgDetail to
     * indexCode, serviceName to bizDomain, remoteIp to kvJson and errHandler to appendMsg.
     */
    public static void processDetail(String owner, String url, String spendTime, String resultCode, String response,
                                     String errMsgSimple, String errMsgDetail, String errHandler,
                                     Integer statusCode, String serviceName, String remoteIp, Throwable exception, SpanContext spanContext) {
        // Maps by position onto the form below, as the eleven-argument overload does.
        processDetail(owner, url, spendTime, resultCode, response, errMsgSimple, statusCode, errMsgDetail,
                serviceName, remoteIp, errHandler, exception, spanContext);
    }


    public static void processDetail(String level, String content, String title, String bizId,
                                     String bizIndex, String indexName, Integer indexCost, String indexCode,
                                     String bizDomain, String kvJson, String appendMsg, Throwable throwable, SpanContext ctx) {
        // params and rtnObj are left null on this path.
        processDetail(level, content, title, null, null, bizId, bizIndex, indexName, indexCost, indexCode,
                bizDomain, kvJson, appendMsg, throwable, ctx);
    }


    public static void processDetail(String level, String content, String title, String params, String rtnObj,
                                     String bizId, String bizIndex, String indexName, Integer indexCost, String indexCode,
                                     String bizDomain, String kvJson, String appendMsg, Throwable throwable, SpanContext ctx) {
        if (!ELogConfig.isEnableELog()) {
            return;
        }

        String ip = EagleEyeCoreUtil.getLocalAddress();
        String threadName = CommonUtil.convert2ThreadNameGroup(Thread.currentThread().getName());
        // Empty strings, not null, stand in for the trace fields when no SpanContext is given.
        String traceId = "";
        String rpcId = "";
        String service = "";

        String excName = null;
        String excMsg = null;
        String excStack = null;

        String causeName = null;
        String causeMsg = null;
        String causeStack = null;

        if (ctx != null) {
            traceId = ctx.getTraceId();
            rpcId = ctx.getRpcId();
            service = ctx.getService();
        }

        if (throwable != null) {
            excName = throwable.getClass().getName();
            excMsg = format(throwable.getMessage());
            excStack = buildStackTrace(throwable);

            // Only the direct cause is recorded; deeper causes are dropped.
            Throwable cause = throwable.getCause();
            if (cause != null) {
                causeName = cause.getClass().getName();
                causeMsg = format(cause.getMessage());
                causeStack = buildStackTrace(cause);
            }
        }

        if (throwable != null) {
            // Each logged throwable also counts as one stat with sum 1, keyed by the span's
            // service with null domain and name; this runs even when detail output is off.
            processStat(null, null, service, 1, excName, excMsg, excStack);
        }

        if (ELogConfig.isEnableELogDetail()) {
            // Title is cut to 256 characters and content to the configured limit; truncate passes
            // nulls through.
            title = truncate(title, MAX_SHORT_LENGTH);
            content = truncate(content, ELogConfig.getELogContentMaxLen());
            // '|' is the ENTRY_DELIMITER handed to the encoder, so it is replaced with ',' in
            // kvJson; null becomes empty.
            kvJson = kvJson == null ? "": kvJson.replace('|', ',');
            appendMsg = formatAppendMsg(appendMsg, ELogConfig.getELogAppendMsgMaxLen());

            // Null values, such as those from an absent cause, are stored as null and left to the
            // encoder.
            HashMap<String, Object> props = new HashMap<>(16);
            props.put("params", params);
            props.put("rtn_obj", rtnObj);
            props.put("biz_domain", bizDomain);
            props.put("biz_id", bizId);
            props.put("biz_index", bizIndex);
            props.put("index_name", indexName);
            props.put("index_cost", indexCost);
            props.put("index_code", indexCode);
            props.put("exc_name", excName);
            props.put("exc_msg", excMsg);
            props.put("exc_stack", excStack);
            props.put("cause_name", causeName);
            props.put("cause_msg", causeMsg);
            props.put("cause_stack", causeStack);
            props.put("append_msg", appendMsg);

            String result = EagleEyeEncoder.encodeELogStr(ENTRY_DELIMITER, level, ip, threadName, traceId, rpcId, service, props,
                    kvJson, title, content);

            if (ELogConfig.isUnderEagleEyeEnvironment()) {
                EagleEyeStoreServer.getInstance().store(ELogConfig.getELogDetailKey(), result);
            } else {
                ArmsStoreServer.getInstance().store(ELogConfig.getELogDetailKey(), result);
            }
        }

        // Runs whether or not detail output is on. It marks the span with exc=1 and, when
        // parameter recording is enabled, requests a dump with the entry params attached.
        if (ctx != null && throwable != null) {
            ctx.putLocalUserData("exc", "1");
            if (ELogConfig.isEnableRecordParams()) {
                ctx.setDump(true);
                ctx.putAttachment("_DUMP_PARAMS", ctx.getEnterParams());
            }
        }
    }


    private static String buildStackTrace(Throwable t) {
        // The stack-trace setting picks the full joined stack or only the top frame, such as
        // "a.B.c(B.java:10)".
        return ELogConfig.isEnableELogStackTrace() ? buildAllStackTrace(t) : buildFirstStackTrace(t);
    }


    private static String buildFirstStackTrace(Throwable t) {
        StackTraceElement[] elements;
        if (t != null && (elements = t.getStackTrace()) != null && elements.length > 0) {
            return elements[0].toString();
        } else {
            return "";
        }
    }


    private static String buildAllStackTrace(Throwable t) {
        StackTraceElement[] elements;
        if (t != null && (elements = t.getStackTrace()) != null) {
            StringBuilder sb = new StringBuilder(MAX_LONG_LENGTH);
            for (StackTraceElement e : elements) {
                sb.append(e).append(STACK_TRACE_DELIMITER);

                // Checked after appending, so the result can pass 4096 by one frame. With
                // 60-character frames, the loop stops after the 68th, at 4148 characters, before
                // the trailing ';' is removed.
                if (sb.length() > MAX_LONG_LENGTH) {
                    break;
                }
            }

            // remove last delimiter
            if (sb.length() > 0) {
                // The length check skips this for an empty stack, where deleteCharAt(-1) would
                // throw.
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        } else {
            return "";
        }
    }


    private static String truncate(String str, int maxLen) {
        // Example: "abcdef" with maxLen 4 gives "abcd"; null or shorter strings come back
        // unchanged.
        return str != null &&  str.length() > maxLen ? str.substring(0, maxLen) : str;
    }


    private static String format(String str) {
        return format(str, MAX_SHORT_LENGTH);
    }


    private static String format(String str, int maxLen) {
        if (str == null) {
            return null;
        }
        String tmpStr = str.length() > maxLen ? str.substring(0, maxLen) : str;
        // Cuts first, then replaces '|' with '@', ',' with ';' and line breaks with spaces, so the
        // replacements keep the length; "a|b,c\n" gives "a@b;c ".
        return tmpStr.replace('|', '@').replace(',', ';').replace('\n', ' ').replace('\r', ' ');
    }


    private static String formatAppendMsg(String str, int maxLen) {
        if (str == null) {
            return null;
        }
        String tmpStr = str.length() > maxLen ? str.substring(0, maxLen) : str;
        // Same as format but keeps commas, and the limit comes from the caller.
        return tmpStr.replace('|', '@').replace('\n', ' ').replace('\r', ' ');
    }

}
