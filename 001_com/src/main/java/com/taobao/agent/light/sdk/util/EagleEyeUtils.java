/*
 * Helpers that tie EagleEye's thread-bound RPC context to Reactor. One call makes the context
 * follow reactive pipelines across threads, and the other reads the test-traffic marker from
 * EagleEye user data.
 */
package com.taobao.agent.light.sdk.util;

import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.RpcContext_inner;

import io.micrometer.context.ContextRegistry;

import reactor.core.publisher.Hooks;

public class EagleEyeUtils {
    public static void initContextPropagation() {
        Hooks.enableAutomaticContextPropagation();
        // Context propagation
        ContextRegistry.getInstance()
                .registerThreadLocalAccessor(
                        Constants.EAGLEEYE_RPC_CONTEXT,
                        () -> {
                            // The captured context is switched to async mode so it can be set on
                            // another thread. Returning null when there is no context leaves
                            // nothing to propagate.
                            RpcContext_inner rpcContext = EagleEye.getRpcContext();
                            if (rpcContext == null) {
                                return null;
                            }
                            rpcContext.setAsyncMode(true);
                            return rpcContext;
                        },
                        ctx -> EagleEye.setRpcContext(ctx),
                        EagleEye::clearRpcContext);
    }

    /**
     * True only when user data t is exactly "1"; absent data gives false.
     */
    public static boolean isTestFlow() {
        return "1".equals(EagleEye.getUserData("t"));
    }
}
