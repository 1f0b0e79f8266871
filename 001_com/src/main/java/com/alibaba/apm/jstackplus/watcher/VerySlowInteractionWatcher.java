/*
 * An eagerly created singleton with COMMON_EXECUTOR_SIZE threads named by
 * VERY_SLOW_INTERACTION_WATCHER_PREFIX; the sampling itself comes from AbstractInteractionWatcher.
 */
package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;

/**
 * Samples requests still running 5 s after they started.
 */
public class VerySlowInteractionWatcher extends AbstractInteractionWatcher {

    private static final VerySlowInteractionWatcher INSTANCE = new VerySlowInteractionWatcher();

    private VerySlowInteractionWatcher() {
        super(JStackPlusConstant.COMMON_EXECUTOR_SIZE, JStackPlusConstant.VERY_SLOW_INTERACTION_WATCHER_PREFIX);
    }

    public static VerySlowInteractionWatcher getInstance() {
        return INSTANCE;
    }
}
