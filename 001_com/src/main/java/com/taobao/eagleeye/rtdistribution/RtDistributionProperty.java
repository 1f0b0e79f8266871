/*
 * Holds a service, method and callback-message triple that identifies one distribution statistic,
 * turns it into and back from a separator-joined string, and serves as a value key through equals
 * and hashCode. parse reads back what toString writes, except that empty fields come back as null,
 * and the shared fastMode flag switches equality to hash comparison for every instance.
 */
package com.taobao.eagleeye.rtdistribution;

/**
 * Basic properties of a distribution statistics
 */
public class RtDistributionProperty {

    //when set, instances compare by hash code alone
    public static volatile boolean fastMode = false;

    /**
     * Contains three members:
     * 1. service name
     * 2. method name
     * 3. callback message
     */
    public static String separator = "|";

    private String service;

    private String method;

    private String callBackMsg;

    public RtDistributionProperty() {

    }

    public RtDistributionProperty(String service, String method, String callBackMsg) {
        this.service = service;
        this.method = method;
        this.callBackMsg = callBackMsg;
    }

    public RtDistributionProperty(String service, String method) {
        this.service = service;
        this.method = method;
        this.callBackMsg = null;
    }

    public RtDistributionProperty(String service) {
        this.service = service;
        this.method = null;
        this.callBackMsg = null;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getCallBackMsg() {
        return callBackMsg;
    }

    public void setCallBackMsg(String callBackMsg) {
        this.callBackMsg = callBackMsg;
    }

    public static RtDistributionProperty parse(String str) {
        // The backslash makes the separator match literally, since a bare "|" is regex
        // alternation. split drops trailing empty parts, so "svc||" gives one part and null method
        // and callback, which is how toString output with null fields reads back. A null str
        // throws.
        String[] array = str.split("\\" + separator);
        if (array.length == 1) {
            return new RtDistributionProperty(array[0]);
        }
        if (array.length == 2) {
            return new RtDistributionProperty(array[0], array[1]);
        }
        if (array.length == 3) {
            return new RtDistributionProperty(array[0], array[1], array[2]);
        }
        // Four or more parts, e.g. "a|b|c|d", yield null.
        return null;
    }

    @Override
    public String toString() {
        // A null service is written as the text "null"; a null method or callback leaves its slot
        // empty, so both separators always appear.
        String res = service + separator;
        if (method != null) {
            res += method;
        }
        res += separator;
        if (callBackMsg != null) {
            res += callBackMsg;
        }
        return res;
    }

    @Override
    public boolean equals(Object obj) {
        if (fastMode) {
            // Two different properties whose hashes collide compare equal in this mode.
            return obj instanceof RtDistributionProperty && obj.hashCode() == hashCode();
        }

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof RtDistributionProperty)) {
            return false;
        }

        RtDistributionProperty p = (RtDistributionProperty) obj;
        return (this.service == null ? this.service == p.service : this.service.equals(p.service))
                && (this.method == null ? this.method == p.method : this.method.equals(p.method))
                && (this.callBackMsg == null ? this.callBackMsg == p.callBackMsg : this.callBackMsg.equals(p.callBackMsg));
    }

    @Override
    public int hashCode() {
        // Null fields are skipped rather than folded in, so ("a", null, null) and (null, "a",
        // null) both hash to 7*31+97 = 314 and, under fastMode, are equal.
        int hash = 7;
        if (this.service != null) {
            hash = hash * 31 + this.service.hashCode();
        }
        if (this.method != null) {
            hash = hash * 31 + this.method.hashCode();
        }
        if (this.callBackMsg != null) {
            hash = hash * 31 + this.callBackMsg.hashCode();
        }
        return hash;
    }
}
