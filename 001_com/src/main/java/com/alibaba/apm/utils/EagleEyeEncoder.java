/*
 * Builds log lines that start with the current time, followed by the given fields, each preceded
 * by the delimiter and escaped; a null field is left empty. Props are cut down to their non-null
 * entries, sorted by key through a TreeMap and turned into JSON, so equal props always give the
 * same text.
 */
package com.alibaba.apm.utils;

import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.taobao.eagleeye.FastDateFormat;
import com.taobao.eagleeye.json.EagleEyeJSONImpl;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Encodes business-log and dump records, one line each, starting with the time. Inside a field
 * '\' becomes "\\", '|' becomes "\|" and CR and LF become "\r" and "\n", so the fields split on
 * '|' again.
 */
public final class EagleEyeEncoder {

    private static final FastDateFormat DATE_FORMAT = new FastDateFormat();

    private EagleEyeEncoder() {
    }

    /**
     * time|level|ip|thread|traceId|rpcId|service|props|kvJson|title|content, with the props that
     * are set as a JSON object.
     */
    public static String encodeELogStr(String delimiter, String level, String ip, String threadName, String traceId,
                                       String rpcId, String service, Map<String, Object> props, String kvJson,
                                       String title, String content) {
        // Props are encoded before the line is built, so the JSON text is escaped like any other
        // field.
        return line(delimiter, level, ip, threadName, traceId, rpcId, service, propsJson(props), kvJson, title, content);
    }

    /**
     * time|type|traceId|rpcId|service|props|tree, the tree flattened as JStackPlusUtils
     * convert2StackTrace gives it; ctx may be null.
     */
    public static String encodeDumpStr(String type, SpanContext ctx, List<StackTraceStat> stats, Map<String, Object> props) {
        // Dump lines always use '|' between fields; a null ctx leaves trace id, rpc id and service
        // empty.
        return line("|", type, ctx == null ? null : ctx.getTraceId(), ctx == null ? null : ctx.getRpcId(),
                ctx == null ? null : ctx.getService(), propsJson(props), JStackPlusUtils.convert2StackTrace(stats));
    }

    private static String line(String delimiter, String... fields) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(DATE_FORMAT.format(System.currentTimeMillis()));
        for (String field : fields) {
            sb.append(delimiter);
            escape(sb, field);
        }
        return sb.toString();
    }

    /**
     * Null props, or props whose values are all null, give the JSON of an empty map.
     */
    static String propsJson(Map<String, Object> props) {
        Map<String, Object> set = new TreeMap<String, Object>();
        if (props != null) {
            for (Map.Entry<String, Object> prop : props.entrySet()) {
                if (prop.getValue() != null) {
                    set.put(prop.getKey(), prop.getValue());
                }
            }
        }
        return EagleEyeJSONImpl.toJSONString(set, false);
    }

    /**
     * A null field appends nothing. For example, the field x|y followed by a line break is written
     * as x\|y\n, so it stays on one line and adds no '|' split; escaping the backslash itself lets
     * a reader tell an escaped '|' from a backslash that was already there.
     */
    static void escape(StringBuilder sb, String field) {
        if (field == null) {
            return;
        }
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '|':
                    sb.append("\\|");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                default:
                    sb.append(c);
            }
        }
    }
}
