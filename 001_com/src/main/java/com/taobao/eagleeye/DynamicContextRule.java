/*
 * Base class for rules that send every listener event shown here into a single process method.
 * Each event is passed as a fixed code, from 1 for startTrace to 7 for rpcServerSend. Each hook
 * catches any Exception from process and drops it, so a failing rule does not disturb the traced
 * call. The constructor sets priority 75 for every subclass.
 */
package com.taobao.eagleeye;

/**
 * eagleeye context卡口功能
 *
 */
public abstract class DynamicContextRule extends EagleEyeContextListener {

    public DynamicContextRule() {
        // Subclasses keep 75 unless they assign priority themselves after super().
        this.priority = 75;
    }

    /**
     * 卡口事件的处理逻辑
     *
     * @param context                    rpcContext对象，包含rpc基本信息
     * @param localContext               LocalContext对象，包含local数据信息，只有在Local卡口，第二个参数有值，其余场景均为null
     * @param filterEvent                目前共有7个，对应关系 startTrace 1、endRpc 2、rpcServerRecv 3、startLocal 4、endLocal 5、endTrace 6、rpcServerSend 7
     * @throws Exception                 如果抛出异常，那么抛出的异常将被忽略
     */
    abstract protected void process(RpcContext_inner context, LocalContext_inner localContext, int filterEvent) throws Exception;

    @Override
    public void afterStartTrace(RpcContext_inner context) {
        try {
            // localContext is null here and in every hook except afterStartLocal (code 4) and
            // afterEndLocal (code 5).
            process(context, null, 1);
        } catch (Exception t) {
            // ignore
        }
    }

    @Override
    public void afterEndRpc(RpcContext_inner context) {
        try {
            // Only Exception and its subclasses are caught, so an Error thrown by process still
            // propagates to the caller.
            process(context, null, 2);
        } catch (Exception t) {
            // ignore
        }
    }

    @Override
    public void afterRpcServerRecv(RpcContext_inner context) {
        try {
            process(context, null, 3);
        } catch (Exception t) {
            // ignore
        }
    }

    @Override
    public void afterStartLocal(RpcContext_inner context, LocalContext_inner localContext) {
        try {
            process(context, localContext, 4);
        } catch (Exception t) {
            // ignore
        }
    }

    @Override
    public void afterEndLocal(RpcContext_inner context, LocalContext_inner localContext) {
        try {
            process(context, localContext, 5);
        } catch (Exception t) {
            // ignore
        }
    }

    @Override
    public void afterEndTrace(RpcContext_inner context) {
        try {
            process(context, null, 6);
        } catch (Exception t) {
            // ignore
        }
    }

    @Override
    public void afterRpcServerSend(RpcContext_inner context) {
        try {
            process(context, null, 7);
        } catch (Exception t) {
            // ignore
        }
    }
}
