package com.taobao.eagleeye.push.dynamic;

import java.util.Collections;
import java.util.Set;

/**
 * The temporary stat dimensions the last log-push config gave: where to send them, and the
 * services and methods to count.
 */
public final class DynamicMonitorProcesser {

    public static volatile Long timestamp;

    public static volatile String statlogHost;

    public static volatile Integer statlogPort;

    public static volatile String statlogUrl;

    public static volatile Set<String> serviceNames = Collections.emptySet();

    public static volatile Set<String> methodNames = Collections.emptySet();

    public static volatile boolean isTempPushEnable = false;

    private DynamicMonitorProcesser() {
    }
}
