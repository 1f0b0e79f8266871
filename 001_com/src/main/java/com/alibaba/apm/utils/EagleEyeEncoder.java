package com.alibaba.apm.utils;

import com.taobao.eagleeye.FastDateFormat;
import com.taobao.eagleeye.json.EagleEyeJSONImpl;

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
        StringBuilder sb = new StringBuilder(256);
        sb.append(DATE_FORMAT.format(System.currentTimeMillis()));
        for (String field : new String[] {level, ip, threadName, traceId, rpcId, service, propsJson(props), kvJson, title}) {
            sb.append(delimiter);
            escape(sb, field);
        }
        sb.append(delimiter);
        escape(sb, content);
        return sb.toString();
    }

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
