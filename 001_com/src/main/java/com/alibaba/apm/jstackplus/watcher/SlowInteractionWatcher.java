/*
 * An eagerly created singleton with SLOW_INTERACTION_EXECUTOR_SIZE threads named by
 * SLOW_INTERACTION_WATCHER_PREFIX; the sampling itself comes from AbstractInteractionWatcher.
 */
package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;

/**
 * Samples requests slower than the slow-interaction rt.
 */
public class SlowInteractionWatcher extends AbstractInteractionWatcher {

    private static final SlowInteractionWatcher INSTANCE = new SlowInteractionWatcher();

    private SlowInteractionWatcher() {
        super(JStackPlusConstant.SLOW_INTERACTION_EXECUTOR_SIZE, JStackPlusConstant.SLOW_INTERACTION_WATCHER_PREFIX);
    }

    public static SlowInteractionWatcher getInstance() {
        return INSTANCE;
    }
}
