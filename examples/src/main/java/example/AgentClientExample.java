/*
 * Walks one conversation through the SDK client: creates it, streams an agent reply, runs a
 * workflow, reads the reply back by long polling both as one response and as a stream, interrupts
 * it, prints diagnostics, and finally shows a rejected request. Every result goes to standard
 * output, and try-with-resources closes the client at the end, even after an exception.
 */
package example;

import com.taobao.agent.light.sdk.client.OpenTaoAgentClient;
import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.model.AgentInput;
import com.taobao.agent.light.sdk.model.AgentOutput;
import com.taobao.agent.light.sdk.model.CreateConversationRequest;
import com.taobao.agent.light.sdk.model.InterruptConversationRequest;
import com.taobao.agent.light.sdk.model.LongPollingRequest;
import com.taobao.agent.light.sdk.model.LongPollingResponse;
import com.taobao.agent.light.sdk.model.WorkflowInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls each job of the agent SDK once against the service named by TAO_AGENT_BASE_URL and
 * prints what comes back.
 *
 * Arguments: API_KEY APP_KEY APP_SECRET
 */
public class AgentClientExample {

    public static void main(String[] args) {
        // Needs three arguments; with fewer, the args indexing throws
        // ArrayIndexOutOfBoundsException before any request is made.
        try (OpenTaoAgentClient client = OpenTaoAgentClient.builder()
                .apiKey(args[0]).appKey(args[1]).appSecret(args[2]).build()) {
            String conversationId = client.createConversation(
                    CreateConversationRequest.builder().agentCode("demo-agent").build()).getConversationId();
            System.out.println("conversation: " + conversationId);

            // The later long-poll and interrupt requests reuse this conversation id and the
            // message id m1.
            AgentInput input = AgentInput.builder().agentCode("demo-agent").conversationId(conversationId)
                    .messageId("m1").content("tracing keeps every request in view").build();
            for (AgentOutput output : client.streamCall(input).toIterable()) {
                System.out.println("streamed: " + output.firstMessage().getContent());
            }

            // LinkedHashMap keeps the workflow inputs in insertion order: city, then days.
            Map<String, Object> inputs = new LinkedHashMap<>();
            inputs.put("city", "Hangzhou");
            inputs.put("days", 3);
            client.executeWorkflow(WorkflowInput.builder().workflowCode("trip").inputs(inputs).build())
                    .toIterable().forEach(output -> System.out.println("workflow: " + output));

            // Polling starts at offset 0; the response's offset and finished flag are printed with
            // its outputs.
            LongPollingRequest poll = LongPollingRequest.builder().conversationId(conversationId).messageId("m1").offset(0).build();
            LongPollingResponse polled = client.longPolling(poll);
            System.out.println("long poll: " + polled.getOutputs() + " offset=" + polled.getOffset() + " finished=" + polled.finished());
            for (AgentOutput output : client.streamLongPolling(poll).toIterable()) {
                System.out.println("long-poll stream: " + output.firstMessage().getContent());
            }

            System.out.println("interrupt: " + client.interruptSession(
                    InterruptConversationRequest.builder().conversationId(conversationId).messageId("m1").build()));
            System.out.println("diagnostics: " + client.getDiagnostics().getHealthStatus() + " " + client.getDiagnostics());

            // An empty agent code is expected to fail: the SdkException is caught and its message
            // printed, so the client is still closed normally.
            try {
                client.createConversation(CreateConversationRequest.builder().agentCode("").build());
            } catch (SdkException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
    }
}
