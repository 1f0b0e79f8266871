package com.taobao.eagleeye;

/**
 * Told of context events; every hook does nothing unless overridden. Listeners run in ascending
 * priority.
 */
public abstract class EagleEyeContextListener {

    protected int priority = 100;

    private String source;

    public int getPriority() {
        return priority;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void afterListenerRegister() {
    }

    public void afterListenerRemoval() {
    }

    public void afterStartTrace(RpcContext_inner ctx) {
    }

    public void afterEndTrace(RpcContext_inner ctx) {
    }

    public void afterStartRpc(RpcContext_inner ctx) {
    }

    public void afterEndRpc(RpcContext_inner ctx) {
    }

    public void afterRpcServerRecv(RpcContext_inner ctx) {
    }

    public void afterRpcServerSend(RpcContext_inner ctx) {
    }

    public void afterStartLocal(RpcContext_inner ctx, LocalContext_inner localCtx) {
    }

    public void afterEndLocal(RpcContext_inner ctx, LocalContext_inner localCtx) {
    }
}
