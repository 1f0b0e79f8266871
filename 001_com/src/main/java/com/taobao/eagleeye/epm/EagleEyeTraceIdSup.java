/*
 * Connects the local APM error-capture hooks to EagleEye: the trace id, rpc id and open switch
 * come from EagleEye and EpmSwitch. On a synchronous local error, the current trace is tagged and
 * the snapshot string is extended with scenario and user data. The asynchronous hook passes the
 * service name and a limit of 3 to the tprof helper, then calls the mprof helper.
 */
package com.taobao.eagleeye.epm;

import com.alibaba.apm.local.aop.One;
import com.alibaba.apm.local.aop.TraceIdSup;
import com.alibaba.fastjson.JSON;
import com.taobao.eagleeye.EagleEye;

import java.util.Map;
import java.util.Set;

public class EagleEyeTraceIdSup implements TraceIdSup {

    @Override
    public String getTraceId() {
        return EagleEye.getTraceId();
    }

    @Override
    public String getRpcId() {
        return EagleEye.getRpcId();
    }

    @Override
    public boolean isOpen() {
        return EpmSwitch.isOpen();
    }

    @Override
    public void exeCaseWhenLocalErrorSynBefore(One one) {
        saveTrace100Per(one.getTraceId());
        // Appends both context strings with '&' separators, so a snapshot "s" with no scenarios
        // becomes "s&emptyScenario&" followed by the user data JSON.
        one.setSnapshot(one.getSnapshot() + "&" + getEagleEyeScenario() + "&" + getEagleEyeUserData());
    }

    @Override
    public void exeCaseWhenLocalErrorAsynAfter(One one) {
        openTprof(one.getServiceName(), 3);
        openMprof();

    }

    private void saveTrace100Per(String traceId) {
        EagleEye.attribute("emp", "1");
    }

    private void openTprof(String serviceName, int maxTimes) {
    }

    private void openMprof() {
    }

    /**
     * Serializes the user data map with fastjson; an exception from either the lookup or the
     * serialization yields "exceptionUserData" instead.
     */
    String getEagleEyeUserData() {
        String userData = "emptyUserData";
        try {
            Map<String, String> userDataMap = EagleEye.getUserDataMap();
            userData = JSON.toJSONString(userDataMap);
        } catch (Exception e) {
            userData = "exceptionUserData";
        }
        return userData;
    }

    /**
     * Each scenario key is appended after the "emptyScenario" prefix and followed by '#', so keys
     * a and b give "emptyScenarioa#b#" in key-set iteration order; any exception replaces the
     * whole value with "exceptionScenario".
     */
    String getEagleEyeScenario() {
        String scenario = "emptyScenario";
        try {
            if (EagleEye.getRpcContext() != null) {
                if (EagleEye.getRpcContext().getScenarios() != null) {
                    if (EagleEye.getRpcContext().getScenarios().keySet() != null) {
                        Set<String> keyset = EagleEye.getRpcContext().getScenarios().keySet();
                        for (String key : keyset) {
                            scenario += key + "#";
                        }
                    }
                }
            }

        } catch (Exception e) {
            scenario = "exceptionScenario";
        }
        return scenario;
    }
}
