/*
 * A single instance that implements IEagleEye by delegating to EagleEye's RPC-context calls.
 * setupInstance publishes it into EagleEyeHolder.instance and returns it.
 */
package com.taobao.eagleeye;

import jvm.EagleEyeHolder;
import jvm.IEagleEye;

final class EagleEyeJVMPatchImpl implements IEagleEye {
    
    private EagleEyeJVMPatchImpl() {}
    
    private static final EagleEyeJVMPatchImpl instance = new EagleEyeJVMPatchImpl();
    public static IEagleEye setupInstance() {
        EagleEyeHolder.instance = instance;
        return instance;
    }

    public Object exportRpcContext() {
        return EagleEye.currentRpcContext();
    }
    public void importRpcContext(Object ctx) {
        EagleEye.setRpcContext(ctx);
    }
    public void clearRpcContext() {
        EagleEye.clearRpcContext();
    }
}
