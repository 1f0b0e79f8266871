/*
 * Interaction worker that keeps its tree as JStackPlusStack nodes under its own rootStack instead
 * of rootStat; it walks each sample from the outermost frame up, and its processResult does
 * nothing.
 */
package com.alibaba.apm.jstackplus.worker;

import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.model.JStackPlusStack;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.jstackplus.watcher.AbstractInteractionWatcher;

import java.lang.management.ThreadInfo;
import java.util.concurrent.ExecutorService;

public class ServiceWorker extends InteractionWorker {

    private JStackPlusStack rootStack;

    public ServiceWorker(ExecutorService executor, JStackPlusRecorder recorder, int type, AbstractInteractionWatcher watcher, int interval) {
        super(executor, recorder, type, watcher, interval);
    }

    @Override
    public void processSingleThreadInfo(ThreadInfo threadInfo) {
        if (rootStack == null) {
            rootStack = new JStackPlusStack("[$InteractionRoot]", intervalMillis, 1);
        }
        // The root is created on the first sample. Its total is read before increaseTime, so
        // frames merged in this sample use the total from before the sample, and each frame
        // becomes the parent of the next inner one.
        long createTime = rootStack.getTotalTime();
        // 记录方法调用次数
        rootStack.increaseTime();
        JStackPlusStack parent = rootStack;

        final StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        for (int i = stackTrace.length - 1; i >= 0; i--) {
            parent = JStackPlusUtils.processStackTraceElement(parent, stackTrace[i], createTime, intervalMillis);
        }
    }

    /**
     * Empty override, so the inherited result handling does not run for this worker.
     */
    @Override
    public void processResult() {
        // not implement for now
    }
}
