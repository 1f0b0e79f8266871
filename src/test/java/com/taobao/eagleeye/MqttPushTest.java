/*
 * Starts an MQTT broker on a free local port, subscribes to topic "eagleeye" and checks that
 * second-level push sends countAndSum entries only for traces listed in second.level.traces, and
 * nothing once push is switched off. A second test checks that the consumer offset file is
 * rewritten as compact JSON with no bytes left over from its longer earlier content.
 */
package com.taobao.eagleeye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taobao.eagleeye.push.dynamic.MultiDimensionStatLogController;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

import example.PushBroker;
import io.moquette.broker.Server;

class MqttPushTest {

    /**
     * Matches a countAndSum entry for /mqtt-push with result 200 up to its CRLF, and captures the
     * count, the value before the comma. A message may hold several entries, hence the find loop
     * below.
     */
    private static final Pattern PUSHED = Pattern.compile("\\|countAndSum\\|0;TRACE;;/mqtt-push;;200;[^\\r]*\\|(\\d+),\\d+\\r\\n");

    /**
     * The count of /mqtt-push pushed so far, waiting up to timeoutMillis for it to reach
     * expected; traces counted across the end of a second arrive in two messages.
     */
    private static long pushed(List<String> messages, long expected, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        long count;
        do {
            // Recounts from scratch on each pass because the list keeps growing; entries of 1 and
            // 1 in two messages give 2. On timeout the short count is returned so the caller's
            // assert shows it.
            count = 0;
            for (String message : messages) {
                Matcher m = PUSHED.matcher(message);
                while (m.find()) {
                    count += Long.parseLong(m.group(1));
                }
            }
            if (count >= expected) {
                break;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < deadline);
        return count;
    }

    @Test
    void secondLevelPushSendsTheConfiguredTracesWhileSwitchedOn() throws Exception {
        int port;
        // Binds port 0 to learn a free port, and closes that socket before the broker binds the
        // port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Server broker = PushBroker.start(port);
        MqttClient subscriber = new MqttClient("tcp://127.0.0.1:" + port, "test-subscriber", new MemoryPersistence());
        try {
            // The subscriber callback adds from the client's thread while the test thread reads,
            // so a copy-on-write list lets both happen without locking.
            List<String> messages = new CopyOnWriteArrayList<>();
            subscriber.connect();
            subscriber.subscribe("eagleeye", (topic, message) -> messages.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            // The stat log controller and the default listeners are started before push is
            // switched on by the config below.
            MultiDimensionStatLogController.start();
            EagleEyeContextListenerController.addDefaultListeners();

            EagleEyeConfig.updateAppConfig("second.level.push.enable=true\nmqtt.broker.url=na61-tcp://127.0.0.1:" + port
                    + "\nsecond.level.traces=/mqtt-push\n");
            for (int i = 0; i < 2; i++) {
                EagleEye.startTrace(null, null, "/mqtt-push", 0);
                EagleEye.endTrace("200");
            }
            // Runs with push on but is not listed, so it must reach no message.
            EagleEye.startTrace(null, null, "/not-pushed", 0);
            EagleEye.endTrace("200");
            // pushed() waits until the count is at least 2, and the equality then also fails on
            // more than 2.
            assertEquals(2, pushed(messages, 2, 5000));
            assertTrue(messages.stream().filter(m -> m.contains("/mqtt-push")).allMatch(m -> m.endsWith("|Barrier")));
            assertTrue(messages.stream().noneMatch(m -> m.contains("/not-pushed")));

            // After switching off, the test waits 1.5 s for any push already under way, records
            // the message count, then runs a listed trace and waits 2.5 s; the count must not
            // change.
            EagleEyeConfig.updateAppConfig("second.level.push.enable=false\n");
            Thread.sleep(1500);
            int sent = messages.size();
            EagleEye.startTrace(null, null, "/mqtt-push", 0);
            EagleEye.endTrace("200");
            Thread.sleep(2500);
            assertEquals(sent, messages.size());
        } finally {
            // Switches push off before closing the client and stopping the broker, so a failed
            // assert leaves no push running.
            EagleEyeConfig.updateAppConfig("second.level.push.enable=false\n");
            subscriber.disconnect();
            broker.stopServer();
        }
    }

    @Test
    void offsetsAreWrittenBackWithoutStaleBytes() throws Exception {
        // The seeded JSON has spaces and is longer than the compact form expected below, so any
        // bytes left past the new end would show in the comparison.
        Files.write(Paths.get(ConsumerOffsetController.CONSUMER_OFFSET_FILE),
                "{ \"a.log\" : { \"offset\" : 7 } }".getBytes(StandardCharsets.UTF_8));
        ConsumerOffsetController.init();
        ConsumerOffsetController.sync();
        assertEquals("{\"a.log\":{\"offset\":7}}",
                new String(Files.readAllBytes(Paths.get(ConsumerOffsetController.CONSUMER_OFFSET_FILE)), StandardCharsets.UTF_8));
    }
}
