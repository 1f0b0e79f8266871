/*
 * Writes the local container id into the RPC context's local attributes under "lci" after
 * startTrace, startRpc, rpcServerRecv and startLocal events. The id is read once, when the class
 * loads, from the JM.CONTAINER.ID system property. It is trimmed and cut to at most 96 characters.
 * A blank value leaves it null, and isContainerIdConfiged then returns false.
 */
package com.taobao.eagleeye;

public final class ContainerIdIntercepter extends EagleEyeContextListener {

    private static final ContainerIdIntercepter singleton = new ContainerIdIntercepter();

    /**
     * Fixed at class load, so changing the property later has no effect on this value.
     */
    private final static String LOCAL_CONTAINER_ID = doGetLocalContainerId();

    public final static String LOCAL_CONTAINER_ID_KEY = "lci";
    public final static String REMOTE_CONTAINER_ID_KEY = "rci";

    public static ContainerIdIntercepter getInstance() {
        return singleton;
    }

    private ContainerIdIntercepter() {
        super();
        this.priority = 25;
    }

    /**
     * ContainerId是否已经配置了
     *
     * @return 是否配置了containerId
     */
    public static boolean isContainerIdConfiged() {
        return LOCAL_CONTAINER_ID != null;
    }


    @Override
    public void afterStartRpc(RpcContext_inner context) {
        context.putLocalAttribute(LOCAL_CONTAINER_ID_KEY, LOCAL_CONTAINER_ID);
    }

    @Override
    public void afterRpcServerRecv(RpcContext_inner context) {
        context.putLocalAttribute(LOCAL_CONTAINER_ID_KEY, LOCAL_CONTAINER_ID);
    }

    @Override
    public void afterStartLocal(RpcContext_inner context, LocalContext_inner localContext) {
        context.putLocalAttribute(LOCAL_CONTAINER_ID_KEY, LOCAL_CONTAINER_ID);
    }

    @Override
    public void afterStartTrace(RpcContext_inner context) {
        context.putLocalAttribute(LOCAL_CONTAINER_ID_KEY, LOCAL_CONTAINER_ID);
    }

    private static String doGetLocalContainerId() {
        String cid = EagleEyeCoreUtils.trim(EagleEyeCoreUtils.getSystemProperty("JM.CONTAINER.ID"));
        if (EagleEyeCoreUtils.isBlank(cid)) {
            return null;
        }

        // For example, a 100-character id keeps only its first 96 characters.
        if (cid.length() > 96) {
            return cid.substring(0, 96);
        }

        return cid;
    }
}
