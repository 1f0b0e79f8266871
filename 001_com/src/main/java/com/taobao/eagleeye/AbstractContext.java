package com.taobao.eagleeye;

import com.alibaba.apm.scenario.rule.Scenario;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A traced call: its kind, timing, result, user data (shared by every context of one trace),
 * local attributes and attachments (its own) and scenarios (shared by the trace).
 */
public abstract class AbstractContext extends BaseContext {

    public int rpcType;

    public long startTime;

    /**
     * Elapsed ms from start to end.
     */
    public int span1;

    public String remoteIp;

    public boolean dump;

    public String sourceTraceName;

    public String sourceServiceName;

    public String sourceMethodName;

    Map<String, String> userData;

    Map<String, Scenario> scenarios;

    final Map<String, String> localAttributes = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private final Map<String, Object> attachments = Collections.synchronizedMap(new HashMap<String, Object>());

    AbstractContext(String traceId, String rpcId, AbstractContext parent) {
        super(traceId, rpcId);
        if (parent != null) {
            this.userData = parent.userData;
            this.scenarios = parent.scenarios;
        } else {
            this.userData = Collections.synchronizedMap(new LinkedHashMap<String, String>());
            this.scenarios = new ConcurrentHashMap<String, Scenario>();
        }
    }

    /**
     * Null: this tree opens no local sub-context inside an rpc.
     */
    public String getLocalId() {
        return null;
    }

    public int getRpcType() {
        return rpcType;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTimeSpan1() {
        return span1;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    /**
     * The remote application's name, group, unit and idc come from a caller that reports them;
     * none in this tree does, so they are null.
     */
    public String getRemoteAppName() {
        return null;
    }

    public String getRemoteGroupName() {
        return null;
    }

    public String getRemoteUnit() {
        return null;
    }

    public String getRemoteIdc() {
        return null;
    }

    public String getUserData(String key) {
        return userData.get(key);
    }

    public String putUserData(String key, String value) {
        return value == null ? userData.remove(key) : userData.put(key, value);
    }

    /**
     * The user data as "k1=v1&k2=v2&", the form importPrintableUserData reads back.
     */
    public String exportPrintableUserData() {
        return exportPrintable(userData);
    }

    static String exportPrintable(Map<String, String> map) {
        StringBuilder sb = new StringBuilder(64);
        synchronized (map) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        return sb.toString();
    }

    public String getLocalAttribute(String key) {
        return localAttributes.get(key);
    }

    public void putLocalAttribute(String key, String value) {
        localAttributes.put(key, value);
    }

    public Object putAttachment(String key, Object value) {
        return attachments.put(key, value);
    }

    public Object getAttachment(String key) {
        return attachments.get(key);
    }

    public Object removeAttachment(String key) {
        return attachments.remove(key);
    }

    public Map<String, Scenario> getScenarios() {
        return scenarios;
    }

    /**
     * Puts the trace into the named scenario, one the stat logs count, and sets the "sn"
     * attribute. False when it was in it already.
     */
    public boolean addScenario(String name) {
        if (EagleEyeCoreUtils.isBlank(name)) {
            return false;
        }
        putLocalAttribute("sn", name);
        if (scenarios.containsKey(name)) {
            return false;
        }
        Scenario scenario = new Scenario();
        scenario.setName(name);
        scenario.setStat(true);
        return scenarios.putIfAbsent(name, scenario) == null;
    }

    /**
     * Records the end: result code and the elapsed time since the start.
     */
    void end(String resultCode) {
        this.resultCode = resultCode;
        this.span1 = (int) (System.currentTimeMillis() - startTime);
    }
}
