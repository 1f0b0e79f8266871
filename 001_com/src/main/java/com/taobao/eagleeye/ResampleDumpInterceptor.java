/*
 * A context listener that runs the same check when a trace ends, an RPC call ends, an RPC server
 * sends its reply, and a local call ends, and on a match sets the resample attribute on the
 * current trace. All four hooks share one token bucket held in the singleton.
 */
package com.taobao.eagleeye;

/**
 * Marks the current trace with attribute fc=1 when a call is slow or ends with a non-success code
 * and a token is left in the bucket (10 a second).
 */
public class ResampleDumpInterceptor extends EagleEyeContextListener {

    private final static ResampleDumpInterceptor instance = new ResampleDumpInterceptor();

    public static final String RESAMPLE_ATTRIBUTE_KEY = "fc";

    public static final String RESAMPLE_ATTRIBUTE_VALUE = "1";

    /**
     * A single bucket shared by all four hooks, so slow calls and failed calls draw on the same
     * budget.
     */
    private final TokenBucket bucket = new TokenBucket(10, 1000);

    public ResampleDumpInterceptor() {
        // Priority 400, compared with 50 for the listener that ModuleRegister registers.
        this.priority = 400;
    }

    public static ResampleDumpInterceptor getInstance() {
        return instance;
    }

    /**
     * A call with timeSpan1 above 3000 tries for a token whatever its result code. Otherwise the
     * code must be non-empty and not "00", not "200", and not in either Tair success set. The
     * bucket is given the context's start time as its clock.
     */
    private void checkResampleDump(AbstractContext ctx) {

        if (ctx.getTimeSpan1() > 3000) {
            if (bucket.acquire(ctx.getStartTime())) {
                setResampleAttribute();
            }
        } else {

            String resultCode = ctx.getResultCode();
            // acquire is the last operand of the &&, so a token is used only after the code
            // qualifies. For example, timeSpan1 1200 with code "500" tries for a token; code "200"
            // never touches the bucket.
            if (resultCode != null && resultCode.length() != 0 && !"00".equals(resultCode) &&
                    !MetricStatFunc.TAIR_OK_CODE_SET.contains(resultCode) &&
                    !MetricStatFunc.TAIR_SUCCESS_CODE_SET.contains(resultCode) &&
                    !"200".equals(resultCode) && bucket.acquire(ctx.getStartTime())) {
                setResampleAttribute();
            }
        }

    }

    private void setResampleAttribute() {

        EagleEye.attribute(RESAMPLE_ATTRIBUTE_KEY, RESAMPLE_ATTRIBUTE_VALUE);
    }

    @Override
    public void afterEndTrace(RpcContext_inner context) {
        checkResampleDump(context);
    }

    @Override
    public void afterEndRpc(RpcContext_inner context) {
        checkResampleDump(context);
    }

    @Override
    public void afterRpcServerSend(RpcContext_inner context) {
        checkResampleDump(context);
    }

    @Override
    public void afterEndLocal(RpcContext_inner context, LocalContext_inner localContext) {
        // Checks the local call's own context, not the surrounding RPC context.
        checkResampleDump(localContext);
    }
}
