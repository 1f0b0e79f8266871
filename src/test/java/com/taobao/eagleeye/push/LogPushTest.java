/*
 * A single log-push config keeps only the file paths of the generalApps entries for this app,
 * taken from project.name. It reads the timestamp and service names of tempDimensions and turns
 * temp push on, ignoring the unknown field. A second config with empty lists clears the sources
 * and turns temp push off.
 */
package com.taobao.eagleeye.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taobao.eagleeye.EagleEyeConfig;
import com.taobao.eagleeye.push.dynamic.DynamicMonitorProcesser;

import java.util.Set;

import org.junit.jupiter.api.Test;

class LogPushTest {

    @Test
    void logPushConfigKeepsThisAppsFilesAndDimensions() {
        // Must be set before the update, since it selects which apps entry applies.
        System.setProperty("project.name", "shop");
        String config = "{\"timestamp\":42,\"generalApps\":["
                + "{\"apps\":[\"shop\"],\"paths\":[{\"filePath\":\"/logs/shop.log\"},{\"filePath\":\"/logs/access.log\"}]},"
                + "{\"apps\":[\"other\"],\"paths\":[{\"filePath\":\"/logs/other.log\"}]}],"
                + "\"tempDimensions\":{\"statlogHost\":\"127.0.0.1\",\"statlogPort\":8719,"
                + "\"stats\":{\"shop\":[{\"serviceName\":\"OrderService\",\"methodName\":\"create\"}]}},"
                + "\"unknownField\":true}";
        assertTrue(EagleEyeConfig.updateLogPush(config));
        assertEquals(Set.of("/logs/shop.log", "/logs/access.log"), LogPushController.logPushSource.keySet());
        assertEquals(Long.valueOf(42), DynamicMonitorProcesser.timestamp);
        assertEquals(Set.of("OrderService"), DynamicMonitorProcesser.serviceNames);
        assertTrue(DynamicMonitorProcesser.isTempPushEnable);

        // Each update replaces the earlier state rather than adding to it.
        assertTrue(EagleEyeConfig.updateLogPush("{\"generalApps\":[],\"tempDimensions\":{\"stats\":{}}}"));
        assertTrue(LogPushController.logPushSource.isEmpty());
        assertFalse(DynamicMonitorProcesser.isTempPushEnable);
    }
}
