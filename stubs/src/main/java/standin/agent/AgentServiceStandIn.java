package standin.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taobao.agent.light.sdk.util.SignatureUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the conversational-agent HTTP service, which cannot be had here. A plain server on
 * loopback that speaks what the SDK expects: JSON replies of the form
 * {"success":..,"errCode":..,"errMsg":..,"data":..} and server-sent event streams. It checks the
 * bearer api key and the request signature (SignatureUtils), makes a new conversation id per
 * create, streams the words of an agent input's content back as messages, hands the second half
 * over to long polling, and builds workflow outputs from the workflow's inputs.
 *
 * Start: java standin.agent.AgentServiceStandIn PORT API_KEY APP_KEY=APP_SECRET [APP_KEY=APP_SECRET ...]
 */
public class AgentServiceStandIn {

    private static final String PREFIX = "/open/api/v1";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String apiKey;

    private final Map<String, String> appSecrets;

    private final AtomicInteger ids = new AtomicInteger();

    /**
     * conversation id -> (message id -> the words long polling still has to return)
     */
    private final Map<String, Map<String, List<String>>> conversations = new ConcurrentHashMap<>();

    private HttpServer server;

    public AgentServiceStandIn(String apiKey, Map<String, String> appSecrets) {
        this.apiKey = apiKey;
        this.appSecrets = appSecrets;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: AgentServiceStandIn PORT API_KEY APP_KEY=APP_SECRET [APP_KEY=APP_SECRET ...]");
            System.exit(2);
        }
        Map<String, String> secrets = new HashMap<>();
        for (String pair : Arrays.asList(args).subList(2, args.length)) {
            int eq = pair.indexOf('=');
            secrets.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        AgentServiceStandIn standIn = new AgentServiceStandIn(args[1], secrets);
        int port = standIn.start(Integer.parseInt(args[0]));
        System.out.println("agent service stand-in listening on http://127.0.0.1:" + port);
    }

    /**
     * Listens on 127.0.0.1:port (0 picks a free port) and returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "agent-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String denied = checkAuth(exchange);
            if (denied != null) {
                reply(exchange, 401, failure("UNAUTHORIZED", denied));
                return;
            }
            Map<String, Object> body = readBody(exchange.getRequestBody());
            switch (path) {
                case PREFIX + "/agents/createConversation":
                    createConversation(exchange, body);
                    break;
                case PREFIX + "/agents/interruptConversation":
                    interruptConversation(exchange, body);
                    break;
                case PREFIX + "/agents/streamCall":
                    streamCall(exchange, body);
                    break;
                case PREFIX + "/agents/longPolling":
                    longPolling(exchange, body);
                    break;
                case PREFIX + "/workflow/execute":
                    executeWorkflow(exchange, body);
                    break;
                default:
                    reply(exchange, 404, failure("NOT_FOUND", "no endpoint " + path));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Null when the bearer key and the signature headers are right, else what is wrong.
     */
    private String checkAuth(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!("Bearer " + apiKey).equals(authorization)) {
            return "bad api key";
        }
        String appKey = exchange.getRequestHeaders().getFirst("X-App-Key");
        String secret = appKey == null ? null : appSecrets.get(appKey);
        if (secret == null) {
            return "unknown app key " + appKey;
        }
        String signature = exchange.getRequestHeaders().getFirst("X-Signature");
        String nonce = exchange.getRequestHeaders().getFirst("X-Nonce");
        Long timestamp;
        try {
            timestamp = Long.valueOf(exchange.getRequestHeaders().getFirst("X-Timestamp"));
        } catch (NumberFormatException e) {
            return "bad timestamp";
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String openIdAppKey = exchange.getRequestHeaders().getFirst("X-Open-Id-App-Key");
        String expected;
        if (openIdAppKey != null) {
            String openIdSecret = appSecrets.get(openIdAppKey);
            if (openIdSecret == null) {
                return "unknown openId app key " + openIdAppKey;
            }
            expected = SignatureUtils.generateSignatureWithOpenId(appKey, secret, timestamp, nonce, method, path,
                    openIdAppKey, openIdSecret);
        } else {
            expected = SignatureUtils.generateSignature(appKey, secret, timestamp, nonce, method, path);
        }
        return expected.equals(signature) ? null : "bad signature";
    }

    private void createConversation(HttpExchange exchange, Map<String, Object> body) throws IOException {
        if (isBlank(body.get("agentCode"))) {
            reply(exchange, 200, failure("PARAM_ERROR", "agentCode is required"));
            return;
        }
        String conversationId = "conv-" + ids.incrementAndGet();
        conversations.put(conversationId, new ConcurrentHashMap<>());
        reply(exchange, 200, success(mapOf("conversationId", conversationId)));
    }

    private void interruptConversation(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Object conversationId = body.get("conversationId");
        Map<String, List<String>> messages = conversationId == null ? null : conversations.get(conversationId);
        if (messages == null) {
            reply(exchange, 200, failure("CONVERSATION_NOT_FOUND", "no conversation " + conversationId));
            return;
        }
        messages.clear();
        reply(exchange, 200, success(mapOf("conversationId", conversationId, "interrupted", true)));
    }

    /**
     * Streams the first half of the content's words as message events; if words remain, sends
     * the long-polling hand-off and keeps the rest for /longPolling.
     */
    private void streamCall(HttpExchange exchange, Map<String, Object> body) throws IOException {
        OutputStream out = startEvents(exchange);
        String conversationId = (String) body.get("conversationId");
        Map<String, List<String>> messages = conversationId == null ? null : conversations.get(conversationId);
        if (messages == null) {
            event(out, "error", failure("CONVERSATION_NOT_FOUND", "no conversation " + conversationId));
            return;
        }
        if (isBlank(body.get("content"))) {
            event(out, "error", failure("PARAM_ERROR", "content is required"));
            return;
        }
        String messageId = isBlank(body.get("messageId")) ? "msg-" + ids.incrementAndGet() : (String) body.get("messageId");
        List<String> words = new ArrayList<>(Arrays.asList(((String) body.get("content")).trim().split("\\s+")));
        int streamed = (words.size() + 1) / 2;
        for (int i = 0; i < streamed; i++) {
            event(out, "message", output("message", conversationId, messageId, i, words.get(i)));
        }
        if (streamed < words.size()) {
            messages.put(messageId, new ArrayList<>(words.subList(streamed, words.size())));
            Map<String, Object> handOff = output("longPolling", conversationId, messageId, -1, null);
            handOff.put("longPolling", mapOf("offset", 0));
            event(out, "message", handOff);
        }
    }

    /**
     * Returns one kept word per poll from the offset asked for, finished with the last one.
     */
    private void longPolling(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Map<String, List<String>> messages = conversations.get(String.valueOf(body.get("conversationId")));
        List<String> rest = messages == null ? null : messages.get(String.valueOf(body.get("messageId")));
        if (rest == null) {
            reply(exchange, 200, failure("MESSAGE_NOT_FOUND", "nothing to poll for " + body.get("messageId")));
            return;
        }
        int offset = body.get("offset") instanceof Number ? ((Number) body.get("offset")).intValue() : 0;
        List<Object> outputs = new ArrayList<>();
        if (offset < rest.size()) {
            Map<String, Object> output = output("message", (String) body.get("conversationId"),
                    (String) body.get("messageId"), offset, rest.get(offset));
            output.remove("type");
            outputs.add(output);
        }
        int next = Math.min(offset + 1, rest.size());
        reply(exchange, 200, success(mapOf("outputs", outputs, "offset", next, "finished", next >= rest.size())));
    }

    private void executeWorkflow(HttpExchange exchange, Map<String, Object> body) throws IOException {
        OutputStream out = startEvents(exchange);
        Object workflowCode = body.get("workflowCode");
        if (isBlank(workflowCode) || !(body.get("inputs") instanceof Map)) {
            event(out, "error", failure("PARAM_ERROR", "workflowCode and inputs are required"));
            return;
        }
        for (Map.Entry<?, ?> input : ((Map<?, ?>) body.get("inputs")).entrySet()) {
            event(out, null, mapOf("workflowCode", workflowCode, "nodeName", input.getKey(),
                    "outputs", mapOf("value", input.getValue())));
        }
    }

    private Map<String, Object> output(String type, String conversationId, String messageId, int index, String word) {
        Map<String, Object> output = mapOf("type", type, "conversationId", conversationId, "messageId", messageId);
        if (word != null) {
            output.put("messages", List.of(mapOf("id", messageId + "-" + index, "type", "llmMessage",
                    "role", "assistant", "content", word)));
        }
        return output;
    }

    private OutputStream startEvents(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        echoTraceHeaders(exchange);
        exchange.sendResponseHeaders(200, 0);
        return exchange.getResponseBody();
    }

    private void event(OutputStream out, String name, Object data) throws IOException {
        String frame = (name == null ? "" : "event: " + name + "\n") + "data: " + JSON.writeValueAsString(data) + "\n\n";
        out.write(frame.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        echoTraceHeaders(exchange);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void echoTraceHeaders(HttpExchange exchange) {
        String traceId = exchange.getRequestHeaders().getFirst("EagleEye-TraceId");
        if (traceId != null) {
            exchange.getResponseHeaders().set("EagleEye-TraceId", traceId);
        }
        exchange.getResponseHeaders().set("X-Real-IP", exchange.getLocalAddress().getAddress().getHostAddress());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readBody(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length == 0) {
            return new HashMap<>();
        }
        try {
            return JSON.readValue(bytes, Map.class);
        } catch (IOException e) {
            return new HashMap<>();
        }
    }

    private static Map<String, Object> success(Object data) {
        return mapOf("success", true, "data", data);
    }

    private static Map<String, Object> failure(String errCode, String errMsg) {
        return mapOf("success", false, "errCode", errCode, "errMsg", errMsg);
    }

    private static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
