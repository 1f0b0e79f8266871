package com.alibaba.apm.local.aop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the maker's profiling library (only the members this project calls). A plain
 * stand-in: it keeps the injected trace supplier and the last events it is given, and does no
 * profiling of its own.
 */
public final class Epm {

    public static final int TYPE_UP = 1;

    private static final int MAX_EVENTS = 1000;

    private static volatile TraceIdSup traceIdSup;

    private static final List<Object[]> EVENTS = new ArrayList<Object[]>();

    private Epm() {
    }

    public static void injectTraceIdSup(TraceIdSup sup) {
        traceIdSup = sup;
    }

    /**
     * Keeps {rt, service, time, serviceType, params, type} of the event while the supplier says
     * profiling is open.
     */
    public static void exe(int rt, String service, long time, int serviceType, Object params, int type) {
        TraceIdSup sup = traceIdSup;
        if (sup == null || !sup.isOpen()) {
            return;
        }
        synchronized (EVENTS) {
            if (EVENTS.size() >= MAX_EVENTS) {
                EVENTS.remove(0);
            }
            EVENTS.add(new Object[] {rt, service, time, serviceType, params, type});
        }
    }

    /**
     * The trace and rpc id the supplier gives for the current thread.
     */
    public static Map<String, String> getContext() {
        Map<String, String> context = new HashMap<String, String>();
        TraceIdSup sup = traceIdSup;
        if (sup != null) {
            context.put("traceId", sup.getTraceId());
            context.put("rpcId", sup.getRpcId());
        }
        return context;
    }
}
