/*
 * An eagerly created singleton with COMMON_EXECUTOR_SIZE daemon threads; stopWatch gives its
 * resource back through the inherited releaseResource.
 */
package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;

/**
 * The watcher whose worker samples every thread for hot methods.
 */
public class HotMethodWatcher extends AbstractJStackPlusWatcher {

    private static final HotMethodWatcher INSTANCE = new HotMethodWatcher();

    private HotMethodWatcher() {
        super(JStackPlusConstant.COMMON_EXECUTOR_SIZE, "EagleEye-Hot-Method-Watcher-");
    }

    public static HotMethodWatcher getInstance() {
        return INSTANCE;
    }

    public void stopWatch() {
        releaseResource();
    }
}
