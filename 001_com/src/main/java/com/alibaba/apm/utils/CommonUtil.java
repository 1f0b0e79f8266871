package com.alibaba.apm.utils;

import com.taobao.eagleeye.EagleEyeCoreUtils;

public final class CommonUtil {

    private CommonUtil() {
    }

    public static boolean isBlank(String str) {
        return EagleEyeCoreUtils.isBlank(str);
    }

    /**
     * True for "true" in any case, with blanks around it.
     */
    public static boolean equalsTrue(String str) {
        return Boolean.TRUE.equals(EagleEyeCoreUtils.parseBooleanQuietly(str));
    }

    public static int parseIntQuietly(String str, int defaultValue) {
        return EagleEyeCoreUtils.parseIntQuietly(str, defaultValue);
    }

    /**
     * The name without its trailing number, so the threads of one pool share a group:
     * "http-nio-8080-exec-12" gives "http-nio-8080-exec-".
     */
    public static String convert2ThreadNameGroup(String threadName) {
        if (threadName == null) {
            return null;
        }
        int end = threadName.length();
        while (end > 0 && Character.isDigit(threadName.charAt(end - 1))) {
            end--;
        }
        return end == 0 ? threadName : threadName.substring(0, end);
    }
}
