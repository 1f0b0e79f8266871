/*
 * Holds one static Paho MQTT client that publishes text payloads to a fixed topic. start connects
 * to EagleEyeMqttConfig.brokerUrl with in-memory persistence, a persistent session and automatic
 * reconnect, and sets running only after connect succeeds. send publishes only while the client
 * exists and running is true, and close disconnects and then clears both. The static client and
 * flag carry no locking of their own; EagleEyeMqttConfig calls start and close under its lock.
 */
package com.taobao.eagleeye.mqtt;

import com.taobao.eagleeye.EagleEye;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class EagleEyeMqttClient {

    private static MqttClient sampleClient = null;

    public static volatile boolean running = false;

    private static String clientId = "eagleeyeClient";
    private static String userName = "eagleeye";
    private static String password = "YOUR_PASSWORD";
    private static String topic = "eagleeye";

    public final static int MAX_SIZE = 10 * 1024 * 1024;


    public static boolean start() {
        if (EagleEyeMqttConfig.brokerUrl == null) {
            EagleEye.selfLog("[ERROR] brokerUrk is null.");
            return false;
        }
        try {
            MemoryPersistence persistence = new MemoryPersistence();
            sampleClient = new MqttClient(EagleEyeMqttConfig.brokerUrl, clientId, persistence);
            // Limits how long blocking client operations wait for completion to 500 ms.
            sampleClient.setTimeToWait(500);
            sampleClient.setCallback(new EagleeyeMqttCallBack());

            MqttConnectOptions connOpts = new MqttConnectOptions();
            // A non-clean session keeps broker-side session state across reconnects that use the
            // same client id.
            connOpts.setCleanSession(false);
            connOpts.setUserName(userName);
            connOpts.setPassword(password.toCharArray());
            connOpts.setAutomaticReconnect(true);
            sampleClient.connect(connOpts);
            running = true;
            return true;
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] Fail to init Mqtt Client.", e);
            // On failure the client is closed and cleared, so send reports "not running" instead
            // of publishing.
            if (sampleClient != null) {
                try {
                    sampleClient.close();
                } catch (Exception ignored) {
                }
            }
            sampleClient = null;
            running = false;
            return false;
        }
    }

    public static void close() {
        // Does nothing unless a client exists and is marked running, so repeated calls are
        // harmless.
        if (sampleClient != null && running) {
            try {
                // Allows 100 ms to quiesce and 100 ms to disconnect before close releases the
                // client; the finally block clears the state even if either step throws.
                sampleClient.disconnectForcibly(100, 100);
                sampleClient.close();
            } catch (Exception e) {
                EagleEye.selfLog("[ERROR] Fail to close Mqtt Client.", e);
            } finally {
                sampleClient = null;
                running = false;
            }
        }
    }

    public static boolean send(final String content) {
        // Null or empty content counts as sent without touching the client.
        if (content == null || content.isEmpty()) {
            return true;
        }
        if (sampleClient == null || !running) {
            EagleEye.selfLog("[ERROR] Mqtt client is not running.");
            return false;
        }
        try {
            // getBytes uses the platform default charset, and QoS 0 means at most one delivery
            // with no acknowledgement.
            MqttMessage message = new MqttMessage(content.getBytes());
            message.setQos(0);
            sampleClient.publish(topic, message);
            return true;
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] Fail to send Mqtt message.", e);
            return false;
        }
    }


    /**
     * Only a lost connection is acted on, by logging it; inbound messages and delivery completions
     * are ignored.
     */
    static class EagleeyeMqttCallBack implements MqttCallback {

        @Override
        public void connectionLost(Throwable cause) {
            EagleEye.selfLog("[WARN] connection lost.", cause);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {

        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

        }
    }
}
