package com.alibaba.apm.elog;

import com.alibaba.apm.common.model.SpanContext;

/**
 * Static entry points for stat and detail records. Each one, like the constructor, throws
 * RuntimeException naming this class's loader. A call never records anything, and the exception
 * reaches the caller unless it catches it.
 */
public class ELogProcessor {
    public ELogProcessor() {
        throw new RuntimeException("com.alibaba.apm.elog.ELogProcessor was loaded by " + ELogProcessor.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * The throwable argument is ignored. A RuntimeException is thrown whether or not it is null.
     */
    public static void processStat(String owner, String key, long value, Throwable throwable) {
        throw new RuntimeException("com.alibaba.apm.elog.ELogProcessor was loaded by " + ELogProcessor.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    public static void processDetail(String owner, String key, String content, Throwable throwable, SpanContext spanContext) {
        throw new RuntimeException("com.alibaba.apm.elog.ELogProcessor was loaded by " + ELogProcessor.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * These overloads differ only in parameter lists, with long runs of String parameters. Swapped
     * arguments compile without error, and the bodies do no checks.
     */
    public static void processDetail(String owner, String key, String content, String resultCode, String resultMessage, Throwable throwable, SpanContext spanContext) {
        throw new RuntimeException("com.alibaba.apm.elog.ELogProcessor was loaded by " + ELogProcessor.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * Thirteen parameters. statusCode is a boxed Integer, so null compiles.
     */
    public static void processDetail(String owner, String url, String spendTime, String resultCode, String response,
                                     String errMsgSimple, String errMsgDetail, String errHandler,
                                     Integer statusCode, String serviceName, String remoteIp, Throwable exception, SpanContext spanContext) {
        throw new RuntimeException("com.alibaba.apm.elog.ELogProcessor was loaded by " + ELogProcessor.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * Differs from the thirteen-parameter overload: urlPrefix replaces url, and there is no
     * errMsgDetail or errHandler. Eleven parameters in all.
     */
    public static void processDetail(String owner,
                                     String urlPrefix,
                                     String spendTime,
                                     String resultCode,
                                     String response,
                                     String errMsgSimple,
                                     Integer statusCode,
                                     String serviceName,
                                     String remoteIp,
                                     Throwable exception,
                                     SpanContext spanContext) {
        throw new RuntimeException("com.alibaba.apm.elog.ELogProcessor was loaded by " + ELogProcessor.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }
}
