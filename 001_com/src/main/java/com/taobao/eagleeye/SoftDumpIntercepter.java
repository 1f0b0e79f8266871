package com.taobao.eagleeye;

/**
 * Writes the dump AtpTraceClient.doSoftDump left on a context, once the context ends marked for
 * dump (by setDump, or by the resample attribute fc=1). It runs after ResampleDumpInterceptor.
 */
final class SoftDumpIntercepter extends EagleEyeContextListener {

    private static final SoftDumpIntercepter INSTANCE = new SoftDumpIntercepter();

    private SoftDumpIntercepter() {
        this.priority = 500;
    }

    static SoftDumpIntercepter getInstance() {
        return INSTANCE;
    }

    @Override
    public void afterEndTrace(RpcContext_inner ctx) {
        dumpIfMarked(ctx);
    }

    @Override
    public void afterEndRpc(RpcContext_inner ctx) {
        dumpIfMarked(ctx);
    }

    @Override
    public void afterRpcServerSend(RpcContext_inner ctx) {
        dumpIfMarked(ctx);
    }

    @Override
    public void afterEndLocal(RpcContext_inner ctx, LocalContext_inner localCtx) {
        dumpIfMarked(localCtx);
    }

    private static void dumpIfMarked(AbstractContext ctx) {
        Object[] args = (Object[]) ctx.removeAttachment(AtpTraceClient.DUMP_ARGS_ATTACHMENT_KEY);
        if (args != null && (ctx.dump || "1".equals(ctx.getLocalAttribute("fc")))) {
            AtpTraceClient.doHardDump(ctx, (String) args[0], (String) args[1], args[2], (Object[]) args[3]);
        }
    }
}
