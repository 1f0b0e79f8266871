/*
 * Tests HTTP scenario rules: a rule loaded through ScenarioConfig is indexed by its trace-name
 * pattern, a matching request gets its scenario and metrics as RPC-context attributes, rule sets
 * under either flag are updated apart, and malformed scenario strings give null.
 */
package com.alibaba.apm.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.apm.common.wrapper.EagleEyeHttpRequest;
import com.alibaba.apm.common.wrapper.EagleEyeHttpResponse;
import com.alibaba.apm.common.wrapper.HttpRequestWrapper;
import com.alibaba.apm.scenario.utils.ScenarioUtils;
import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.RpcContext_inner;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScenarioRuleTest {

    /**
     * One rule for /order/{id}: user is read from the request parameter and stored under biz.user,
     * id from the URI and stored under id itself.
     */
    private static final String ORDER_RULE = "[{\"name\":\"order-flow\",\"rpcType\":0,\"traceName\":\"/order/{id}\","
            + "\"beforeExec\":true,\"bizMetrics\":{"
            + "\"user\":{\"name\":\"user\",\"value\":\"user\",\"sourceType\":\"PARAMETER\",\"storeKey\":\"biz.user\"},"
            + "\"id\":{\"name\":\"id\",\"value\":\"id\",\"sourceType\":\"URI_VARIABLE\"}}}]";

    /**
     * A bare object, not an array, so it can be spliced into the array of ORDER_RULE.
     */
    private static final String ANY_RULE = "{\"name\":\"any-flow\",\"rpcType\":0,\"traceName\":\"/{kind}/{n}\","
            + "\"beforeExec\":true,\"bizMetrics\":{\"n\":{\"name\":\"n\",\"value\":\"n\",\"sourceType\":\"URI_VARIABLE\"}}}";

    private static RpcContext_inner handle(String url, String query, Map<String, List<String>> params) {
        return handle(url, new EagleEyeHttpRequest("10.0.0.1", url, query, null, params));
    }

    private static RpcContext_inner handle(String url, HttpRequestWrapper request) {
        EagleEye.startTrace(null, null, url, 0);
        RpcContext_inner ctx = EagleEye.getRpcContext();
        EagleEyeInterceptorHandler.handleTraceEagleEyeInterceptorBeforeExec(url, ctx, request);
        // The context is returned after endTrace, and the tests still read its scenarios and
        // attributes from it.
        EagleEye.endTrace("200");
        return ctx;
    }

    @Test
    void httpRuleAddsItsScenarioAndRecordsItsMetrics() {
        ScenarioConfig.updateRuleConfig(ORDER_RULE, false, "10.0.0.1", false);
        assertEquals(List.of("order-flow"), EagleEyeInterceptorHandler.getTraceToAddScenario().get("/order/{id}"));

        RpcContext_inner ctx = handle("http://shop/order/42", "user=u1", Map.of("user", List.of("u1")));
        assertTrue(ctx.getScenarios().containsKey("order-flow"));
        assertEquals("order-flow", ctx.getLocalAttribute("sn"));
        assertEquals("u1", ctx.getLocalAttribute("biz.user"));
        assertEquals("42", ctx.getLocalAttribute("id"));

        // /cart/42 does not match /order/{id}, so no scenario is added even with the same user
        // parameter.
        RpcContext_inner other = handle("http://shop/cart/42", "user=u1", Map.of("user", List.of("u1")));
        assertTrue(other.getScenarios().isEmpty());
    }

    @Test
    void eachRuleReadsTheVariablesOfItsOwnPattern() {
        // Replacing the closing }}}] appends ANY_RULE, making a two-rule array; /order/42 matches
        // both /order/{id} and /{kind}/{n}.
        ScenarioConfig.updateRuleConfig(ORDER_RULE.replace("}}}]", "}}}," + ANY_RULE + "]"), false, "10.0.0.1", false);
        String url = "http://shop/order/42";
        // Runs once with the javax wrapper and once with the jakarta one, which must extract
        // template variables alike.
        for (HttpRequestWrapper request : List.of(new EagleEyeHttpRequest("10.0.0.1", url, null, null, Map.of()),
                new com.alibaba.apm.common.wrapper.jakarta.EagleEyeHttpRequest("10.0.0.1", url, null, null, Map.of()))) {
            RpcContext_inner ctx = handle(url, request);
            assertEquals("42", ctx.getLocalAttribute("id"));
            // /{kind}/{n} binds n to 42, so each rule read the variables of its own pattern.
            assertEquals("42", ctx.getLocalAttribute("n"));
        }
    }

    @Test
    void appAndGlobalRulesAreKeptApart() {
        ScenarioConfig.updateRuleConfig(ORDER_RULE, true, null, false);
        // Clearing the rules under the false flag leaves the rule pushed with true in place.
        ScenarioConfig.updateRuleConfig("", false, null, false);
        assertEquals(List.of("order-flow"), EagleEyeInterceptorHandler.getTraceToAddScenario().get("/order/{id}"));
        // Unparseable text and null under the true flag also leave the loaded rule untouched.
        ScenarioConfig.updateRuleConfig("not json", true, null, false);
        assertEquals(List.of("order-flow"), EagleEyeInterceptorHandler.getTraceToAddScenario().get("/order/{id}"));
        ScenarioConfig.updateRuleConfig(null, true, null, false);
        assertEquals(List.of("order-flow"), EagleEyeInterceptorHandler.getTraceToAddScenario().get("/order/{id}"));
        // A blank string, unlike null or malformed JSON, empties the rules under that flag.
        ScenarioConfig.updateRuleConfig(" ", true, null, false);
        assertTrue(EagleEyeInterceptorHandler.getTraceToAddScenario().isEmpty());
    }

    @Test
    void responseKeepsItsStatusAndMalformedScenariosGiveNull() {
        assertEquals("200", new EagleEyeHttpResponse("200").getStatusCode());
        // A missing name and a non-numeric value each parse to null.
        assertNull(ScenarioUtils.stringToScenario("=5"));
        assertNull(ScenarioUtils.stringToScenario("trade=x"));
        assertEquals("trade", ScenarioUtils.stringToScenario("trade(8)=4").getName());
    }
}
