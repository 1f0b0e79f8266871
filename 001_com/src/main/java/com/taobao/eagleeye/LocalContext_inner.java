package com.taobao.eagleeye;

/**
 * A local (in-process) call inside an rpc.
 */
public class LocalContext_inner extends AbstractContext {

    LocalContext_inner(String traceId, String rpcId, AbstractContext parent) {
        super(traceId, rpcId, parent);
    }
}
