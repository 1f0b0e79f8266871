/*
 * Each check throws the caller's exception on failure, and notNull and notBlank return the value
 * they checked, so they can be used inline.
 */
package com.taobao.agent.light.sdk.util;

import java.util.function.Supplier;

/**
 * Argument checks that throw the exception the caller supplies.
 */
public final class Assert {

    private Assert() {
    }

    public static <T> T notNull(T obj, Supplier<? extends RuntimeException> exception) {
        if (obj == null) {
            // The supplier is called only on failure, so the exception is built only when it is
            // thrown.
            throw exception.get();
        }
        return obj;
    }

    public static String notBlank(String str, Supplier<? extends RuntimeException> exception) {
        // Blank means null or only whitespace after trim, as MixUtils.isBlank defines it.
        if (MixUtils.isBlank(str)) {
            throw exception.get();
        }
        return str;
    }

    public static void isTrue(boolean expression, Supplier<? extends RuntimeException> exception) {
        if (!expression) {
            throw exception.get();
        }
    }
}
