/*
 * Hooks scenario tracking into the server side of each traced call. When a request arrives, the
 * downward scenarios on the span context each lose one TTL step. When the response is sent, each
 * scenario flagged for statistics adds one hit and the call's elapsed time to the shared
 * scenario-stat aggregator. The client-side callbacks do nothing, and both server handlers log and
 * swallow every Throwable so that tracing does not break the call.
 */
package com.alibaba.apm.scenario.listener;

import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.stat.ArmsStatServer;
import com.alibaba.apm.common.trace.SpanListener;
import com.alibaba.apm.scenario.logger.Logger;
import com.alibaba.apm.scenario.rule.Scenario;
import com.alibaba.apm.scenario.utils.ScenarioUtils;

import java.util.Map;

public class ScenarioSpanListener implements SpanListener {
    private static final ScenarioSpanListener INSTANCE = new ScenarioSpanListener();

    public static ScenarioSpanListener getInstance() {
        return INSTANCE;
    }
    public static final String SCENARIO_RULE_CONFIG_KEY = "scenario.rule.config";
    public static final String SCENARIO_STAT_KEY = "scenario-stat";

    @Override
    public void afterClientSend(SpanContext ctx) {

    }

    @Override
    public void afterClientRecv(SpanContext ctx) {

    }

    @Override
    public void afterServerRecv(SpanContext ctx) {
        try {
            // A null or empty scenario map is skipped; only scenarios marked downward have their
            // TTL decreased.
            Map<String, Scenario> scenarios = (Map<String, Scenario>) ctx.getScenarios();
            if (scenarios != null && !scenarios.isEmpty()) {
                for (Map.Entry<String, Scenario> entry : scenarios.entrySet()) {
                    if (entry.getValue().isDownward()) {
                        entry.getValue().decreaseTTL();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error("Unable to handle trace Interceptor afterServerRecv.", e);
        }
    }

    @Override
    public void afterServerSend(SpanContext ctx) {
        try {
            Map<String, Scenario> scenarios = (Map<String, Scenario>) ctx.getScenarios();
            if (scenarios == null || scenarios.isEmpty()) {
                return;
            }
            // Builds a six-part key of rpc type, service, result code, error flag, parent app id
            // and scenario name; the first five slots are shared by all scenarios, and slot 5 is
            // overwritten for each one.
            String[] keys = new String[6];
            int rpcType = ctx.getRpcType();
            keys[0] = String.valueOf(rpcType);
            // For rpc types 1, 2, 7, 8, 9 and 10, the service is qualified by the method, with
            // nulls turned into empty strings, so a null service and method get gives "@get";
            // other types keep the raw service, which may be null.
            if(rpcType != 1 && rpcType != 2 && rpcType != 7 && rpcType != 8 && rpcType != 9 && rpcType != 10) {
                keys[1] = ctx.getService();
            } else {
                String service = ctx.getService() == null ? "" : ctx.getService();
                String method = ctx.getMethod() == null ? "" : ctx.getMethod();
                keys[1] = service + "@" + method;
            }
            keys[2] = ctx.getResultCode();
            if (ctx.isMarkError()) {
                keys[3] = "1";
            } else {
                keys[3] = "0";
            }
            keys[4] = ctx.getParentAppId();

            // Only scenarios with the stat flag are counted; each adds a count of 1 and a sum of
            // getUseTime, so sum divided by count gives the mean time per key.
            for (Scenario one : scenarios.values()) {
                if (one.isStat()) {
                    keys[5] = ScenarioUtils.getScenarioName(one);
                    ArmsStatServer.getInstance().countAndSum(SCENARIO_STAT_KEY, keys, 1L, ctx.getUseTime());
                }
            }
        } catch (Throwable e) {
            Logger.error("Handle scenario error in afterServerSend.", e);
        }
    }
}
