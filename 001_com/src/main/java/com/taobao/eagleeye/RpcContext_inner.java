package com.taobao.eagleeye;

import com.alibaba.apm.common.model.SpanContext;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The context of a trace or of an rpc inside it. Each thread has at most one current context;
 * an rpc's child gets the next dotted rpc id ("0" -> "0.1", "0.2", ...) and points back to the
 * context that was current when it started.
 */
public class RpcContext_inner extends AbstractContext implements SpanContext {

    private static final ThreadLocal<RpcContext_inner> CURRENT = new ThreadLocal<RpcContext_inner>();

    final RpcContext_inner parent;

    private final AtomicInteger childCount = new AtomicInteger();

    public Object[] enterParams;

    long requestSize;

    /**
     * Set when the context is handed to other threads, which make it current through
     * setRpcContext.
     */
    volatile boolean asyncMode;

    RpcContext_inner(String traceId, String rpcId) {
        this(traceId, rpcId, null);
    }

    private RpcContext_inner(String traceId, String rpcId, RpcContext_inner parent) {
        super(traceId, rpcId, parent);
        this.parent = parent;
    }

    /**
     * The current context of this thread, or null.
     */
    public static RpcContext_inner get() {
        return CURRENT.get();
    }

    static void set(RpcContext_inner ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    RpcContext_inner createChild() {
        return new RpcContext_inner(traceId, rpcId + "." + childCount.incrementAndGet(), this);
    }

    RpcContext_inner getRoot() {
        RpcContext_inner root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }

    public void setAsyncMode(boolean asyncMode) {
        this.asyncMode = asyncMode;
    }

    public boolean isLocalContextActive() {
        return getCurrentLocalContext() != null;
    }

    /**
     * Null: this tree opens no local sub-context inside an rpc.
     */
    public LocalContext_inner getCurrentLocalContext() {
        return null;
    }

    /**
     * Message delays are reported by message clients, none of which is in this tree.
     */
    public Long getDelay0() {
        return null;
    }

    public Long getDelay1() {
        return null;
    }

    /**
     * Reads "k1=v1&k2=v2&" as written by exportPrintableUserData; pieces without '=' or with an
     * empty key are skipped.
     */
    public void importPrintableUserData(String printable) {
        if (printable == null) {
            return;
        }
        for (String pair : printable.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                putUserData(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Puts the trace into the scenario the config maps its service (or trace name) to.
     */
    public void handleScenario() {
        String service = getService();
        String scenario = service == null ? null : EagleEyeConfig.getScenarioMapping().get(service);
        if (scenario != null) {
            addScenario(scenario);
        }
    }

    @Override
    public String getService() {
        return serviceName != null ? serviceName : traceName;
    }

    @Override
    public String getMethod() {
        return methodName;
    }

    @Override
    public String getRpcName() {
        return getLocalAttribute("rpcName");
    }

    @Override
    public Map<String, String> getUserData() {
        return userData;
    }

    @Override
    public Map<String, String> getLocalUserData() {
        return localAttributes;
    }

    @Override
    public void putLocalUserData(String key, String value) {
        putLocalAttribute(key, value);
    }

    @Override
    public Object[] getEnterParams() {
        return enterParams;
    }

    @Override
    public int getReqSize() {
        return (int) requestSize;
    }

    @Override
    public int getRespSize() {
        return 0;
    }

    @Override
    public int getUseTime() {
        return span1;
    }

    @Override
    public String getAppId() {
        return EagleEye.appName;
    }

    @Override
    public void setDump(boolean dump) {
        this.dump = dump;
    }

    /**
     * A span is marked as failed by the local user data exc=1 (ELog sets it with an exception).
     */
    @Override
    public boolean isMarkError() {
        return "1".equals(getLocalAttribute("exc"));
    }

    @Override
    public String getParentAppId() {
        return getRemoteAppName();
    }
}
