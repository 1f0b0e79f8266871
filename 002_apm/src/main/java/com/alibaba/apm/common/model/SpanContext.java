/*
 * Exposes one traced call's trace and RPC identifiers, service and method, timing, request and
 * response sizes, result code and app ids. Callers can also add string user data, local user data
 * and attachments through the put methods.
 */
package com.alibaba.apm.common.model;

import java.util.Map;

public interface SpanContext {
    String getTraceId();

    String getService();

    String getRpcId();

    String getMethod();

    int getRpcType();

    String getRpcName();

    long getStartTime();

    String getRemoteIp();

    Map<String, String> getUserData();

    String putUserData(String key, String value);

    Map<String, String> getLocalUserData();

    void putLocalUserData(String key, String value);

    /**
     * Attachments take any Object value, unlike the two user data maps, which hold only strings.
     */
    Object putAttachment(String key, Object value);

    Object[] getEnterParams();

    int getReqSize();

    int getUseTime();

    String getResultCode();

    int getRespSize();

    String getAppId();

    void setDump(boolean dump);

    Map<String, ?> getScenarios();

    boolean isMarkError();

    String getParentAppId();
}
