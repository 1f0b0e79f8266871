/*
 * Checks the trace filter in both a Jetty and a Tomcat servlet container, each started on a free
 * port through ServletHosts, by sending real HTTP requests and reading the lines they leave in the
 * log files. startContainers builds the eagleeye-trace stat logger with a one-second interval
 * before the default listeners are added, so the failure counts can reach eagleeye-trace.log
 * within the tests' 5000 ms waits. Each test uses URLs of its own, because traceLine requires
 * exactly one eagleeye.log line per URL.
 */
package com.taobao.eagleeye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.ServletHosts;

class FilterTest {

    private static Server jetty;

    private static Tomcat tomcat;

    /**
     * Jetty's port comes first, then Tomcat's; the tests loop over both, and ports[0] is always
     * Jetty.
     */
    private static int[] ports;

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void startContainers() throws Exception {
        EagleEye.statLoggerBuilder("eagleeye-trace").intervalSeconds(1).buildSingleton();
        EagleEyeContextListenerController.addDefaultListeners();
        jetty = ServletHosts.startJetty(0);
        tomcat = ServletHosts.startTomcat(0);
        ports = new int[] {ServletHosts.port(jetty), ServletHosts.port(tomcat)};
    }

    @AfterAll
    static void stopContainers() throws Exception {
        jetty.stop();
        tomcat.stop();
    }

    /**
     * The headers come as alternating names and values and are applied only when any are given.
     */
    private static HttpResponse<String> get(int port, String pathAndQuery, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Waits for the eagleeye.log line that holds url between pipes and fails unless exactly one
     * matches. Splitting with limit -1 keeps empty trailing fields, so field positions stay fixed.
     */
    private static String[] traceLine(String url) {
        List<String> lines = LogFiles.await("eagleeye.log", l -> l.contains("|" + url + "|"), 1, 5000);
        assertEquals(1, lines.size(), url + " " + lines);
        return lines.get(0).split("\\|", -1);
    }

    @Test
    void eachRequestIsTracedInBothContainers() throws Exception {
        for (int port : ports) {
            // The trace id ends with the port, so each container's line is checked against the id
            // it was sent.
            String traceId = "0a0b0c0d17975200000001" + port;
            // The query is sent percent-encoded, and field 8 is expected to hold it decoded,
            // 'v%20w' as 'v w', with more pairs after it.
            assertEquals("status 200", get(port, "/order/42?tb_eagleeyex_k=v%20w",
                    "EagleEye-TraceId", traceId, "EagleEye-RpcId", "0.1").body());
            String[] traced = traceLine("http://127.0.0.1:" + port + "/order/42");
            assertEquals(traceId, traced[0]);
            assertEquals("0.1", traced[3]);
            assertEquals("200", traced[5]);
            assertTrue(traced[8].startsWith("k=v w&"), traced[8]);

            get(port, "/plain");
            assertTrue(EagleEyeCoreUtils.isValidTraceId(traceLine("http://127.0.0.1:" + port + "/plain")[0]));

            assertEquals(500, get(port, "/fail?status=500").statusCode());
            assertEquals("500", traceLine("http://127.0.0.1:" + port + "/fail")[5]);
            // The counted line is keyed by URL and status 500 and must end in '|1,' followed by
            // digits.
            String failKeys = ",http://127.0.0.1:" + port + "/fail,500,";
            assertFalse(LogFiles.await("eagleeye-trace.log", l -> l.contains(failKeys) && l.matches(".*\\|1,\\d+$"), 1, 5000).isEmpty());
        }
    }

    @Test
    void dumpPushedByTheAppConfigWritesTheRequestToTheAtpLog() throws Exception {
        // This test runs on Jetty only.
        String url = "http://127.0.0.1:" + ports[0] + "/order/7";
        get(ports[0], "/order/7?before=push");
        // The trace id of the request made before the push; it is used below to show that this
        // request was not dumped.
        String before = traceLine(url)[0];
        // a push cannot switch dump off again; this class has a JVM of its own
        EagleEyeConfig.updateAppConfig("dump=true");
        get(ports[0], "/order/7?item=book&qty=3");
        // The newer line for the same URL is the one that does not start with the earlier trace
        // id.
        String traceId = LogFiles.await("eagleeye.log", l -> l.contains("|" + url + "|") && !l.startsWith(before), 1, 5000)
                .get(0).split("\\|")[0];

        List<String> dumps = LogFiles.await("atp.log", l -> l.startsWith(traceId + "|"), 1, 5000);
        assertEquals(1, dumps.size(), dumps.toString());
        // The dump must name the trace and URL and carry the query string and the 200 status.
        assertTrue(dumps.get(0).contains("|trace|" + url + "|[\"item=book&qty=3\"]\u0012NULL\u0014\"200\"\u0014"), dumps.get(0));
        // Only requests made after the push are dumped.
        assertTrue(LogFiles.lines("atp.log").stream().noneMatch(l -> l.startsWith(before + "|")));
    }

    @Test
    void healthCheckIsAnsweredWithoutATrace() throws Exception {
        // A static switch, reset in finally so later tests run with it off.
        EagleEyeConfig.isHealthCheckEnable = true;
        try {
            for (int port : ports) {
                assertEquals("OK", get(port, EagleEyeConfig.edasHealthCheckURI).body());
            }
            get(ports[0], "/after-health-check");
            // Waiting for this later request's line first makes the absence check below
            // meaningful.
            traceLine("http://127.0.0.1:" + ports[0] + "/after-health-check");
            assertTrue(LogFiles.lines("eagleeye.log").stream().noneMatch(l -> l.contains(EagleEyeConfig.edasHealthCheckURI)));
        } finally {
            EagleEyeConfig.isHealthCheckEnable = false;
        }
    }
}
