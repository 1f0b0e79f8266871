/*
 * Each trace logger owns a rolling file appender and an async appender wrapped around it, and
 * registers the async appender with the log daemon when it is constructed. logLine only hands the
 * context to the async appender, which encodes it later with TraceLineEncoder and writes it to the
 * file. Each context becomes one line, in one of two layouts chosen by the context's type.
 */
package com.taobao.eagleeye;

import java.io.IOException;

/**
 * A trace log: EAGLEEYE_LOG_DIR/name.log, one line per context, written by an async appender.
 */
public class TraceLogger {

    private final String loggerName;

    private final EagleEyeAppender appender;

    private final AsyncAppender asyncAppender;

    TraceLogger(String loggerName, long maxFileSizeMB) {
        this.loggerName = loggerName;
        // maxFileSizeMB is a long, so the byte count is worked out in long arithmetic.
        this.appender = new EagleEyeRollingFileAppender(EagleEye.EAGLEEYE_LOG_DIR + loggerName + ".log",
                maxFileSizeMB * 1024 * 1024, true);
        this.asyncAppender = new AsyncAppender(4096, 0);
        this.asyncAppender.start(appender, new TraceLineEncoder(), "EagleEyeTraceLogger-" + loggerName);
        EagleEyeLogDaemon.watch(asyncAppender);
    }

    public String getLoggerName() {
        return loggerName;
    }

    public EagleEyeAppender getAppender() {
        return appender;
    }

    /**
     * The context is encoded later, apart from this call, so changes made to it afterwards may
     * still show up in its line.
     */
    public void logLine(BaseContext ctx) {
        asyncAppender.append(ctx);
    }

    /**
     * Fields are separated by '|'. A traced call:
     * traceId|startTime|rpcType|rpcId|traceName or service@method|resultCode|elapsed ms|remoteIp|userData.
     * Any other line (dumps, indexes):
     * traceId|time|logType|rpcId|serviceName|methodName|callBackMsg.
     */
    static final class TraceLineEncoder extends BaseContextEncoder {

        @Override
        public void encode(BaseContext ctx, EagleEyeAppender eea) throws IOException {
            StringBuilder sb = new StringBuilder(256);
            field(sb, ctx.traceId);
            // An AbstractContext carries timing and result data and takes the traced-call layout;
            // any other context is stamped with the time it is encoded, not the time it was
            // logged.
            if (ctx instanceof AbstractContext) {
                AbstractContext c = (AbstractContext) ctx;
                sb.append(c.startTime).append('|').append(c.rpcType).append('|');
                field(sb, c.rpcId);
                // With a service name this field reads service@method, e.g. "OrderService@create";
                // a null method name comes out as "null", since this concatenation does not go
                // through field.
                field(sb, c.serviceName == null ? c.traceName : c.serviceName + '@' + c.methodName);
                field(sb, c.resultCode);
                sb.append(c.span1).append('|');
                field(sb, c.remoteIp);
                sb.append(c.exportPrintableUserData());
            } else {
                sb.append(System.currentTimeMillis()).append('|').append(ctx.logType).append('|');
                field(sb, ctx.rpcId);
                field(sb, ctx.serviceName);
                field(sb, ctx.methodName);
                sb.append(ctx.callBackMsg == null ? "" : ctx.callBackMsg);
            }
            // Every line ends with CRLF.
            eea.append(sb.append("\r\n").toString());
        }

        /**
         * A null value becomes an empty field, so the number of separators does not change.
         */
        private static void field(StringBuilder sb, String value) {
            sb.append(value == null ? "" : value).append('|');
        }
    }
}
