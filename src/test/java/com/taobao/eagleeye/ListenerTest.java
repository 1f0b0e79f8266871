/*
 * Drives traces and RPCs directly through the EagleEye API with the default listeners installed,
 * then checks what those listeners leave: stat lines, QPS lines, atp dumps and local attributes on
 * the finished context. addDefaultListeners builds the three stat loggers first with a one-second
 * interval, using ';' as the key delimiter for eagleeye-custom and ',' for the others, which is
 * why the tests match keys with those separators. Config switches a test turns on are turned off
 * again in finally, since EagleEyeConfig is static.
 */
package com.taobao.eagleeye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ListenerTest {

    @BeforeAll
    static void addDefaultListeners() {
        // the loggers the listeners ask for, built first with a short interval
        for (String name : new String[] {"eagleeye-trace", "eagleeye-custom", "eagleeye-qps-trace"}) {
            EagleEye.statLoggerBuilder(name).intervalSeconds(1).keyDelimiter(name.endsWith("custom") ? ';' : ',').buildSingleton();
        }
        EagleEyeContextListenerController.addDefaultListeners();
    }

    @Test
    void traceWithCustomRpcsIsCounted() {
        EagleEye.startTrace(null, null, "/listener-checkout", 0);
        // Two calls to the same method return 00 and 01, so eagleeye-custom is expected to get one
        // line per code.
        EagleEye.startRpc("agent-host", "POST /listener-call", 91);
        EagleEye.rpcClientRecv("00", null);
        EagleEye.startRpc("agent-host", "POST /listener-call", 91);
        EagleEye.rpcClientRecv("01", "declined");
        EagleEye.endTrace("200");

        List<String> trace = LogFiles.await("eagleeye-trace.log", l -> l.contains(",/listener-checkout,200,"), 1, 5000);
        assertEquals(1, trace.size(), trace.toString());
        // The trace line must end in '|1,' followed by digits.
        assertTrue(trace.get(0).matches(".*\\|1,\\d+$"), trace.get(0));
        List<String> custom = LogFiles.await("eagleeye-custom.log", l -> l.contains("POST /listener-call"), 2, 5000);
        assertEquals(2, custom.size(), custom.toString());
        assertTrue(custom.stream().anyMatch(l -> l.contains(";00;") && l.matches(".*\\|1,\\d+$")), custom.toString());
        assertTrue(custom.stream().anyMatch(l -> l.contains(";01;") && l.matches(".*\\|1,\\d+$")), custom.toString());
    }

    @Test
    void qpsConfigAddsQpsLines() {
        // Both the global and the app config get the switches before the trace runs.
        EagleEyeConfig.updateGlobalConfig("enable.record.qps.stat=true\nenableConvergence=true\n");
        EagleEyeConfig.updateAppConfig("enable.record.qps.stat=true\nenableConvergence=true\n");
        try {
            EagleEye.startTrace(null, null, "/listener-qps", 0);
            EagleEye.endTrace("200");
            assertFalse(LogFiles.await("eagleeye-qps-trace.log", l -> l.contains("|perSecondCount|trace,,/listener-qps,200,"), 1, 5000).isEmpty());
        } finally {
            EagleEyeConfig.updateAppConfig("enable.record.qps.stat=false\nenableConvergence=false\n");
            EagleEyeConfig.updateGlobalConfig("enable.record.qps.stat=false\nenableConvergence=false\n");
        }
    }

    @Test
    void ruleCompiledAtRunTimeRunsAtTraceEnd() {
        // The rule text is compiled at run time; it sets r1 only when callSite is 6, and the test
        // expects that case by the time endTrace returns.
        EagleEyeContextListenerController.Result result = EagleEyeContextListenerController.addListener("R1",
                "if (callSite == 6) ctx.putLocalAttribute(\"r1\", \"ran\")");
        assertTrue(result.success, result.message);
        EagleEye.startTrace(null, null, "/listener-rule", 0);
        // Read before endTrace so the attribute can still be checked once the trace is over.
        RpcContext_inner ctx = EagleEye.getRpcContext();
        EagleEye.endTrace("200");
        assertEquals("ran", ctx.getLocalAttribute("r1"));
        // Source that does not compile is reported through success being false.
        assertFalse(EagleEyeContextListenerController.addListener("R2", "this does not compile").success);
    }

    @Test
    void softDumpReachesTheAtpLogWhenTheContextIsMarked() {
        EagleEye.startTrace(null, null, "/listener-dump", 0);
        String traceId = EagleEye.getTraceId();
        // The soft dump is recorded first, and the test expects its atp line because the context
        // is marked for dump before endTrace.
        AtpTraceClient.doSoftDump("trace", "/listener-dump", "result-1", "param-1");
        EagleEye.getRpcContext().setDump(true);
        EagleEye.endTrace("200");

        List<String> lines = LogFiles.await("atp.log", l -> l.startsWith(traceId + "|") && l.contains("param-1"), 1, 5000);
        assertEquals(1, lines.size());
        // doSoftDump receives result-1 before param-1, yet the line lists param-1 first and
        // result-1 after it.
        assertTrue(lines.get(0).contains("|trace|/listener-dump|\"param-1\"\u0014\"result-1\"\u0014"), lines.get(0));
    }

    @Test
    void failedTracesAreMarkedForResamplingTenASecond() throws InterruptedException {
        // Sleeping just over a second starts a fresh one-second window.
        Thread.sleep(1100); // the bucket's second of any earlier failed call is over
        int marked = 0;
        // Eleven failed traces inside one second; ten of them are expected to get fc set to 1, so
        // marked ends at 10.
        for (int i = 0; i < 11; i++) {
            EagleEye.startTrace(null, null, "/listener-fail", 0);
            RpcContext_inner ctx = EagleEye.getRpcContext();
            EagleEye.endTrace("500");
            // Read from the saved context, since endTrace has already ended the trace.
            marked += "1".equals(ctx.getLocalAttribute("fc")) ? 1 : 0;
        }
        assertEquals(10, marked);
    }

    @Test
    void manualConvergenceReplacesEachGroupWhereItStands() {
        ConvergenceV4 convergence = ConvergenceV4.getInstance();
        convergence.setPatternList(new CopyOnWriteArrayList<Pattern>(List.of(Pattern.compile("/a/(\\w+)/(\\w+)"))));
        assertEquals("/a/*/*", convergence.convergence("/a/a/b"));
    }
}
