/*
 * Connects to the MQTT broker given as the only argument, subscribes to topic eagleeye and prints
 * each payload as UTF-8 text.
 */
package example;

import java.util.concurrent.CountDownLatch;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Prints what the agent pushes to the topic "eagleeye".
 *
 * Arguments: BROKER_URL, e.g. tcp://127.0.0.1:1883
 */
public class PushSubscriber {

    public static void main(String[] args) throws Exception {
        MqttClient client = new MqttClient(args[0], "push-subscriber", new MemoryPersistence());
        client.connect();
        client.subscribe("eagleeye", (topic, message) -> System.out.println(new String(message.getPayload(), "UTF-8")));
        System.out.println("subscribed to eagleeye on " + args[0]);
        // Nothing counts this latch down, so main blocks forever while the client's callback
        // prints messages.
        new CountDownLatch(1).await();
    }
}
