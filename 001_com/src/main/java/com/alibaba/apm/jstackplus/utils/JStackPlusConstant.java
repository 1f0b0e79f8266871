/*
 * Holds shared constants for jstack-plus: executor pool sizes, watcher thread name prefixes,
 * snapshot limits and intervals, record type indexes, stat keys, ordering modes and feature flags.
 * The executor sizes and the two boolean flags are read from system properties once, when the
 * class is initialised.
 */
package com.alibaba.apm.jstackplus.utils;

import com.alibaba.apm.utils.CommonUtil;

public class JStackPlusConstant {

    public static final int COMMON_EXECUTOR_SIZE = 1;
    /**
     * Comes from a system property and is clamped to 1..10 by JStackPlusUtils, with a default of
     * 2. The slow-interaction size below is clamped to 1..20, with a default of 3.
     */
    public static final int SERVICE_EXECUTOR_SIZE = JStackPlusUtils.getServiceExecutorSize();
    public static final int SLOW_INTERACTION_EXECUTOR_SIZE = JStackPlusUtils.getSlowInteractionExecutorSize();

    public static final String SERVICE_WATCHER_PREFIX = "EagleEye-Service-Watcher-";
    public static final String SLOW_INTERACTION_WATCHER_PREFIX = "EagleEye-Slow-Interaction-Watcher-";
    public static final String VERY_SLOW_INTERACTION_WATCHER_PREFIX = "EagleEye-Very-Slow-Interaction-Watcher-";

    public final static int MAX_THREAD_SNAPSHOT_SAMPLING_COUNT = 10000;
    /**
     * Sixty seconds, expressed in milliseconds.
     */
    public final static int THREAD_SNAPSHOT_WATCH_INTERVAL = 60 * 1000;

    public final static int HOT_METHOD_TYPE_INDEX = 0;
    public final static int GLOBAL_SINGLE_SNAPSHOT_TYPE_INDEX = 1;
    public final static int SERVICE_TYPE_INDEX = 2;
    public final static int SLOW_INTERACTION_TYPE_INDEX = 3;

    public final static String JSTACK_PLUS_STATUS_KEY = "jstack-plus-status";

    public final static String JSTACK_PLUS_SNAPSHOT_KEY = "jstack-plus";

    public final static String JSTACK_PLUS_THREAD_STAT_KEY = "stat-thread-stat";

    /**
     * Used as the order argument of the tree-flattening helpers in JStackPlusUtils. Any value
     * other than ORDER_BY_CREATE_TIME falls back to ordering by total time.
     */
    public static final int ORDER_BY_ALL_TIME = 0;
    public static final int ORDER_BY_CREATE_TIME = 1;

    public static final int MIN_SLOW_RT = 5;
    public static final int MAX_RECORD_SIZE = 1000;
    /**
     * Each flag is true only when its property passes CommonUtil.equalsTrue, and it is fixed at
     * class load.
     */
    public static final boolean TRANSPARENT_ASYNC_ENABLE = CommonUtil.equalsTrue(System.getProperty("com.alibaba.transparentAsync"));
    public static final boolean EAGLEEYE_JSTACKPLUS_INTERACTION_FORBIDDEN = CommonUtil.equalsTrue(System.getProperty("EAGLEEYE.JSTACKPLUS.INTERACTION.FORBIDDEN"));


    public static final int DEFAULT_SNAPSHOT_COUNT = 1;

}
