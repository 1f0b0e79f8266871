/*
 * Single interaction watcher whose slot count and prefix come from service constants and whose
 * sampling interval comes from the schedule listener instead of the config; each watch it starts
 * also lowers the listener's count.
 */
package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.jstackplus.core.service.ScheduleJStackPlusServiceListener;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;

public class ServiceWatcher extends AbstractInteractionWatcher {
    private ServiceWatcher() {
        super(JStackPlusConstant.SERVICE_EXECUTOR_SIZE, JStackPlusConstant.SERVICE_WATCHER_PREFIX);
    }

    private static final ServiceWatcher INSTANCE = new ServiceWatcher();

    public static ServiceWatcher getInstance() {
        return INSTANCE;
    }

    private ScheduleJStackPlusServiceListener listener = ScheduleJStackPlusServiceListener.getInstance();

    @Override
    public boolean requestWatch(final JStackPlusRecorder recorder, int type) {
        // Unlike the parent there is no service check, so any recorder may be watched while a slot
        // is free; if the recorder is already being watched, the slot just taken is given back.
        if (requestResource()) {
            // 已在监听则退还资源
            if (!recorder.isWatch().compareAndSet(false, true)) {
                releaseResource();
                return false;
            }
            startWatch(recorder, type);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void startWatch(final JStackPlusRecorder recorder, final int type) {
        // The count is lowered before sampling starts, and the listener's interval replaces the
        // configured sampling interval.
        listener.decreaseCount();
        super.startWatch(recorder, type, listener.getWatchInterval());
    }
}
