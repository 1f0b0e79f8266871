/*
 * Runs the agent client end to end against an AgentServiceStandIn server started in-process on the
 * port of the TAO_AGENT_BASE_URL environment variable, the same URL the diagnostics test expects
 * the client to report. One shared client, built in startServer and closed in stopServer, serves
 * most tests, and each test creates a conversation of its own so no test depends on another's
 * state. Every client made by newClient passes its requests through an interceptor that appends
 * them to the static sent list, so tests can read the headers, signature and body that went out.
 * Tests that need another key, environment or a failing network build and close a client of their
 * own.
 */
package com.taobao.agent.light.sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taobao.agent.light.sdk.common.SdkErrorCode;
import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.model.AgentInput;
import com.taobao.agent.light.sdk.model.AgentOutput;
import com.taobao.agent.light.sdk.model.CreateConversationRequest;
import com.taobao.agent.light.sdk.model.InterruptConversationRequest;
import com.taobao.agent.light.sdk.model.LongPollingRequest;
import com.taobao.agent.light.sdk.model.WorkflowInput;
import com.taobao.agent.light.sdk.model.WorkflowOutput;
import com.taobao.agent.light.sdk.okhttp.OkHttpOption;
import com.taobao.agent.light.sdk.util.SignatureUtils;
import com.taobao.eagleeye.LogFiles;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okio.Buffer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.agent.AgentServiceStandIn;

class OpenTaoAgentClientTest {

    /**
     * The key the server is built with and the shared client sends; a client with any other key is
     * expected to get a 401.
     */
    private static final String API_KEY = "key-1";

    private static AgentServiceStandIn server;

    /**
     * Requests recorded by every client's interceptor and shared across tests. It is copy-on-write
     * because calls can append to it while a test reads it, and tests that inspect it clear it
     * first because other tests keep adding to it.
     */
    private static final List<Request> sent = new CopyOnWriteArrayList<>();

    private static OpenTaoAgentClient client;

    @BeforeAll
    static void startServer() throws Exception {
        // Two apps with different secrets, so a request signed for app-2 can be checked against
        // the secret that app alone owns.
        server = new AgentServiceStandIn(API_KEY, Map.of("app-1", "secret-1", "app-2", "secret-2"));
        // Only the port of the configured URL is taken; the server listens there, and the client
        // is expected to reach it through that URL.
        server.start(URI.create(System.getenv("TAO_AGENT_BASE_URL")).getPort());
        client = newClient(API_KEY, "app-1", null);
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    /**
     * A client whose requests, as they finally leave, are kept in sent.
     */
    private static OpenTaoAgentClient newClient(String apiKey, String appKey, String projectEnv) {
        // A null projectEnv leaves the environment unset; the signing test passes dev1 so that it
        // shows up in the x-biz-info and EagleEye-UserData headers.
        OkHttpOption option = OkHttpOption.builder().projectEnv(projectEnv).interceptors(List.of(chain -> {
            sent.add(chain.request());
            return chain.proceed(chain.request());
        })).build();
        // The secret follows the app key: app-1 gets secret-1 and every other key gets secret-2,
        // which matches the map the server was started with.
        return OpenTaoAgentClient.builder().apiKey(apiKey).appKey(appKey)
                .appSecret("app-1".equals(appKey) ? "secret-1" : "secret-2").httpOption(option).build();
    }

    private static String conversation() {
        // Creates a fresh conversation through the shared client and returns only its id.
        return client.createConversation(CreateConversationRequest.builder().agentCode("a").build()).getConversationId();
    }

    /**
     * Keeps the content of each output's first message in arrival order; iterating a stream's
     * toIterable blocks until the stream completes.
     */
    private static List<String> contents(Iterable<AgentOutput> outputs) {
        List<String> words = new java.util.ArrayList<>();
        outputs.forEach(o -> words.add(o.firstMessage().getContent()));
        return words;
    }

    @Test
    void createConversationGivesAnId() {
        assertNotNull(conversation());
    }

    @Test
    void streamCallGoesOnThroughLongPolling() {
        // The test expects one output per space-separated word, all five in order, even though the
        // answer continues through long polling.
        AgentInput input = AgentInput.builder().agentCode("a").conversationId(conversation()).messageId("m")
                .content("one two three four five").build();
        assertEquals(List.of("one", "two", "three", "four", "five"), contents(client.streamCall(input).toIterable()));
    }

    @Test
    void longPollingReturnsFromTheOffsetAskedFor() {
        String conversationId = conversation();
        AgentInput input = AgentInput.builder().agentCode("a").conversationId(conversationId).messageId("m")
                .content("a b c d").build();
        client.streamCall(input).blockLast();
        // Runs after blockLast, so the whole answer to 'a b c d' is stored under message id m
        // before polling starts.
        LongPollingRequest poll = LongPollingRequest.builder().conversationId(conversationId).messageId("m").offset(1).build();
        // With outputs a, b, c, d, offset 1 yields d first and offset 0 yields c then d, so the
        // offset does not count from the first word.
        assertEquals("d", client.longPolling(poll).getOutputs().get(0).firstMessage().getContent());
        // toBuilder keeps the conversation and message id and changes only the offset.
        assertEquals(List.of("c", "d"), contents(client.streamLongPolling(poll.toBuilder().offset(0).build()).toIterable()));
    }

    @Test
    void executeWorkflowStreamsOneOutputPerNode() {
        // The single input key city is expected back as one output from a node of that name,
        // carrying its value under the key value.
        List<WorkflowOutput> outputs = client.executeWorkflow(WorkflowInput.builder().workflowCode("w")
                .inputs(Map.of("city", "Hangzhou")).build()).collectList().block();
        assertEquals(1, outputs.size());
        assertEquals("city", outputs.get(0).getNodeName());
        assertEquals("Hangzhou", outputs.get(0).getOutputs().get("value"));
    }

    @Test
    void interruptSessionAnswersForItsConversation() {
        String conversationId = conversation();
        assertTrue(client.interruptSession(InterruptConversationRequest.builder().conversationId(conversationId)
                .build()).getInterrupted());
    }

    @Test
    void diagnosticsShowTheBaseUrlAndHealth() {
        // HEALTHY is expected because the server runs for the whole class.
        ClientDiagnostics diagnostics = client.getDiagnostics();
        assertEquals(System.getenv("TAO_AGENT_BASE_URL"), diagnostics.getConfig().getBaseUrl());
        assertEquals(ClientDiagnostics.HealthStatus.HEALTHY, diagnostics.getHealthStatus());
    }

    @Test
    void everyRequestIsSignedTracedAndLogged() throws Exception {
        // Cleared so the filter below finds this test's streamCall and not one left by an earlier
        // test.
        sent.clear();
        // Uses app-2 and dev1, so the signature and environment headers can be told apart from
        // those of the shared app-1 client.
        OpenTaoAgentClient envClient = newClient(API_KEY, "app-2", "dev1");
        envClient.streamCall(AgentInput.builder().agentCode("a").conversationId(conversation()).content("x")
                .openId("o-1").build()).blockLast();
        envClient.close();

        // Only the streamCall request is checked; the conversation was created through the shared
        // client, and its request is in sent as well.
        Request request = sent.stream().filter(r -> r.url().encodedPath().endsWith("/streamCall")).findFirst().get();
        String traceId = request.header("EagleEye-TraceId");
        // The first outgoing call under a new trace is expected to carry rpc id 0.1.
        assertEquals("0.1", request.header("EagleEye-RpcId"));
        assertEquals("Bearer " + API_KEY, request.header("Authorization"));
        // The signature is computed again from the request's own timestamp, nonce, method and
        // encoded path with app-2's secret, so it must equal exactly what the client sent.
        assertEquals(SignatureUtils.generateSignature("app-2", "secret-2", Long.valueOf(request.header("X-Timestamp")),
                request.header("X-Nonce"), "POST", request.url().encodedPath()), request.header("X-Signature"));
        // The open id must travel only as the X-Open-Id header; the next lines copy the body into
        // a buffer to check that it is absent there.
        assertEquals("o-1", request.header("X-Open-Id"));
        Buffer body = new Buffer();
        request.body().writeTo(body);
        assertFalse(body.readUtf8().contains("o-1"));
        assertTrue(request.headers("x-biz-info").contains("mc-sys-aenv=dev1"));
        assertTrue(request.headers("EagleEye-UserData").contains("dpath_env=dev1"));

        List<String> lines = LogFiles.await("eagleeye.log", l -> l.startsWith(traceId + "|"), 2, 5000);
        // One line must record the call with rpc id 0.1, the local address, and the method and
        // path, followed by the code 00.
        assertTrue(lines.stream().anyMatch(l -> l.contains("|91|0.1|127.0.0.1@POST /open/api/v1/agents/streamCall|00|")),
                lines.toString());
        // Neither app-2's secret nor the API key may appear in the client's toString.
        assertFalse(envClient.toString().contains("secret-2") || envClient.toString().contains(API_KEY), envClient.toString());
    }

    @Test
    void failuresComeBackAsSdkExceptions() {
        // A blank app key is rejected when build runs, with PARAM_ERROR's code.
        SdkException blankKey = assertThrows(SdkException.class,
                () -> OpenTaoAgentClient.builder().apiKey(API_KEY).appKey(" ").appSecret("s").build());
        assertEquals(SdkErrorCode.PARAM_ERROR.getValue(), blankKey.getErrCode());

        // An empty agent code must fail with the code PARAM_ERROR, compared here as a plain
        // string.
        SdkException business = assertThrows(SdkException.class,
                () -> client.createConversation(CreateConversationRequest.builder().agentCode("").build()));
        assertEquals("PARAM_ERROR", business.getErrCode());

        // Only the API key is wrong; app-1 still signs with secret-1, so the 401 can come from the
        // key alone.
        OpenTaoAgentClient wrongKey = newClient("wrong", "app-1", null);
        SdkException unauthorized = assertThrows(SdkException.class,
                () -> wrongKey.createConversation(CreateConversationRequest.builder().agentCode("a").build()));
        wrongKey.close();
        assertEquals(401, unauthorized.getStatusCode());
        assertEquals("UNAUTHORIZED", unauthorized.getErrCode());

        // The unknown conversation id fails inside the stream, so the exception surfaces only when
        // blockLast subscribes, carrying status 400 and CONVERSATION_NOT_FOUND.
        SdkException errorEvent = assertThrows(SdkException.class, () -> client.streamCall(AgentInput.builder()
                .agentCode("a").conversationId("no-such").content("x").build()).blockLast());
        assertEquals(400, errorEvent.getStatusCode());
        assertEquals("CONVERSATION_NOT_FOUND", errorEvent.getErrCode());

        sent.clear();
        // This interceptor records the request and then throws before proceeding, so nothing
        // reaches the server.
        OkHttpOption down = OkHttpOption.builder().interceptors(List.of(chain -> {
            sent.add(chain.request());
            throw new IOException("connection reset");
        })).build();
        OpenTaoAgentClient downClient = OpenTaoAgentClient.builder().apiKey(API_KEY).appKey("app-1").appSecret("secret-1")
                .httpOption(down).build();
        SdkException network = assertThrows(SdkException.class,
                () -> downClient.createConversation(CreateConversationRequest.builder().agentCode("a").build()));
        downClient.close();
        assertEquals(SdkErrorCode.NETWORK_ERROR.getValue(), network.getErrCode());
        // Exactly one recorded request means the IOException ended the call without a second
        // attempt through the interceptors.
        assertEquals(1, sent.size());
    }
}
