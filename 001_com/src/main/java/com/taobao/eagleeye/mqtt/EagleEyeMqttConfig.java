/*
 * Shared switches and lists for MQTT reporting, plus start and stop methods that drive
 * EagleEyeMqttClient under one lock. start tries to connect up to four times and records success
 * in a private running flag; stop closes the client only when that flag is set. updateService
 * rebuilds the service map from a set of "service@method" strings.
 */
package com.taobao.eagleeye.mqtt;

import com.taobao.eagleeye.EagleEye;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EagleEyeMqttConfig {

    public static volatile boolean enable = false;

    public static String brokerUrl;

    public static Set<String> traces = new HashSet<String>();
    public static Map<String, String> services = new HashMap<String, String>();

    private static volatile Boolean running = false;

    private static final Object LOCK = new Object();

    public static Boolean getRunning() {
        return running;
    }


    public static String localhostIp = EagleEye.LOCAL_IP_ADDRESS;


    public static void updateService(Set<String> servicesSet) {
        if (servicesSet == null) {
            return;
        }
        Map<String, String> servicesTemp = new HashMap<String, String>();
        for (String service : servicesSet) {
            if (service == null || service.isEmpty() || !service.contains("@")) {
                EagleEye.selfLog("[ERROR] service is invalid, service:" + service);
                continue;
            }
            // Only the first two '@' parts are used, so "a@b@c" maps a to b, and a repeated
            // service name keeps the last method in set iteration order; the map is swapped in
            // whole, so readers never see a partly built map.
            String serviceName = service.split("@", -1)[0];
            String methodName = service.split("@", -1)[1];
            servicesTemp.put(serviceName, methodName);
        }
        services = servicesTemp;
    }

    public static void start() {
        synchronized (LOCK) {
            if (running) {
                return;
            }

            try {
                int retry = 0;
                if (EagleEyeMqttClient.start()) {
                    running = true;
                    return;
                }

                // With one initial attempt plus retries while retry is 0, 1 and 2, there are four
                // attempts in all, with no pause between them.
                while (retry++ < 3) {
                    if (EagleEyeMqttClient.start()) {
                        running = true;
                        return;
                    }
                }

                running = false;
            } catch (Throwable e) {
                EagleEye.selfLog("[ERROR] fail to start mqtt client", e);
                running = false;
            }
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if(!running) {
                return;
            }
            try {
                EagleEyeMqttClient.close();
            } catch (Throwable e) {
                EagleEye.selfLog("[ERROR] fail to close mqtt client", e);
            } finally {
                running = false;
            }
        }
    }
}
