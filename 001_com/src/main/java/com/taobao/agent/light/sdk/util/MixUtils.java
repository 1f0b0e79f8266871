/*
 * Null-tolerant string, collection and Boolean helpers, plus the local address and the x-biz-info
 * header value for outgoing requests.
 */
package com.taobao.agent.light.sdk.util;

import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.eagleeye.EagleEyeCoreUtils;

import java.util.Collection;

import okhttp3.Request;

public final class MixUtils {

    private MixUtils() {
    }

    public static boolean isBlank(String str) {
        // Trim strips characters up to U+0020, so a string of spaces, tabs or line breaks is
        // blank, while isEmpty would not call it empty.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * A null Boolean counts as false.
     */
    public static boolean isTrue(Boolean bool) {
        return Boolean.TRUE.equals(bool);
    }

    public static <T> T defaultIfNull(T obj, T defaultObj) {
        return obj == null ? defaultObj : obj;
    }

    public static String defaultIfBlank(String str, String defaultStr) {
        return isBlank(str) ? defaultStr : str;
    }

    public static String emptyIfNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * The local IPv4 address, 127.0.0.1 when none is found; never null.
     */
    public static String getLocalIp() {
        return EagleEyeCoreUtils.getLocalAddress();
    }

    /**
     * The x-biz-info header value carrying env as "mc-sys-aenv=env", after whatever x-biz-info
     * the request already has, separated by ';'.
     */
    public static String buildXBizInfo(Request request, String env) {
        String tag = "mc-sys-aenv=" + env;
        String existing = request.header(Constants.X_BIZ_INFO);
        // The tag is never added twice: with no header the tag alone is returned, and a header
        // already holding it comes back unchanged. With env pre and header a=1, the result is
        // a=1;mc-sys-aenv=pre.
        if (isBlank(existing) || existing.contains(tag)) {
            return isBlank(existing) ? tag : existing;
        }
        return existing + ";" + tag;
    }
}
