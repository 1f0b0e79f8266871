/*
 * Scans the interceptor's recorder array every 20 ms to find requests that are running long and
 * hand them to a watcher. For each slot it first deletes recorders older than a day, freeing the
 * slot and decrementing the shared counter. It then skips requests that have ended or are already
 * watched, and marks requests older than 20 s as ended. The rest go to at most one watcher, in
 * priority order: the active service watch, then very slow, then slow. About every ten thousand
 * runs it resets the watchers' available resources.
 */
package com.alibaba.apm.jstackplus.core.interaction;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.schedule.ScheduleTask;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.core.service.ScheduleJStackPlusServiceListener;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.watcher.ServiceWatcher;
import com.alibaba.apm.jstackplus.watcher.SlowInteractionWatcher;
import com.alibaba.apm.jstackplus.watcher.VerySlowInteractionWatcher;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * 用于寻找耗时请求，并插入Watcher
 */
public class ScheduleJStackPlusSlowInteractionFinder implements ScheduleTask {

    private static final ScheduleJStackPlusSlowInteractionFinder INSTANCE = new ScheduleJStackPlusSlowInteractionFinder();

    public static ScheduleJStackPlusSlowInteractionFinder getInstance() {
        return INSTANCE;
    }

    private ScheduleJStackPlusSlowInteractionFinder() {

    }

    private ScheduleJStackPlusServiceListener serviceListener = ScheduleJStackPlusServiceListener.getInstance();
    private ServiceWatcher serviceWatcher = ServiceWatcher.getInstance();
    private VerySlowInteractionWatcher verySlowInteractionWatcher = VerySlowInteractionWatcher.getInstance();
    private SlowInteractionWatcher slowInteractionWatcher = SlowInteractionWatcher.getInstance();

    /**
     * 过期记录器删除时间
     */
    private static final int DELETE_TIME = 24 * 60 * 60 * 1000;

    /**
     * 大于该时间时，记录器失效
     */
    private static final int EXPIRED_TIME = 20 * 1000;

    /**
     * 寻找慢请求的间隔，时间单位毫秒
     */
    private static final int SLOW_INTERACTION_FIND_INTERVAL = 20;

    /**
     * 非常慢请求的耗时阈值
     */
    private static final int VERY_SLOW_TIME = 5 * 1000;

    /**
     * 重置监控可用数量的循环次数
     */
    private static final int RESET_TRIGGER_LOOP = 10000;

    /**
     * 触发次数
     */
    private static int resetTriggerCount = 0;

    @Override
    public void run() throws Exception {
        if (!JStackPlusConfig.isEnableThreadProfiler() || !JStackPlusConfig.isEnableGlobalThreadProfiler()) {
            return;
        }
        findSlowInteraction();
        // 重置可用资源数
        if (resetTriggerCount++ > RESET_TRIGGER_LOOP) {
            // Because the check uses post-increment, the reset fires when the old value is 10001,
            // that is on the 10002nd counted run, about 200 s at 20 ms per run.
            resetTriggerCount = 0;
            resetWatcherAvailResource();
        }
    }

    private void findSlowInteraction() {
        final long curTime = System.currentTimeMillis();
        final JStackPlusInteractionInterceptor interceptor = JStackPlusInteractionInterceptor.getInstance();
        AtomicReferenceArray<JStackPlusRecorder> recorderArray = interceptor.getRecorderArray();
        for (int i = 0; i < JStackPlusConstant.MAX_RECORD_SIZE; i++) {
            JStackPlusRecorder recorder = recorderArray.get(i);
            if (recorder == null) continue;

            final long startTime = recorder.getStartTime();

            // 删除过长时间的记录器
            if (curTime > startTime + DELETE_TIME) {
                // The trace id is cleared before delete so the finder skips the recorder if it is
                // still seen elsewhere; clearing the slot and then decrementing lets the
                // interceptor reuse the index.
                recorder.setTraceId(null);
                // Its thread takes a new recorder at its next request.
                recorder.delete();
                recorderArray.set(i, null);
                interceptor.getUsedRecordSize().decrementAndGet();
                TraceLogger.warn("JStack Plus recorder is deleted");
                continue;
            }

            // 请求已结束或已在监控中则跳过
            if (recorder.getTraceId() == null || recorder.isWatch().get()) {
                continue;
            }
            // 该记录器过期
            if (curTime > startTime + EXPIRED_TIME) {
                // Same effect as a finished request: the recorder stays in its slot but is skipped
                // until the thread starts a new request.
                recorder.setTraceId(null);
                continue;
            }

            // A service match wins over the latency checks; the very slow and slow watchers share
            // the same type index.
            if (serviceListener.checkTimeAndCountAndService(curTime, startTime, recorder.getService())) {    // 特定服务监控
                serviceWatcher.requestWatch(recorder, JStackPlusConstant.SERVICE_TYPE_INDEX);
            } else if (isVerySlowInteraction(curTime, startTime)) { // 非常长耗时监控
                verySlowInteractionWatcher.requestWatch(recorder, JStackPlusConstant.SLOW_INTERACTION_TYPE_INDEX);
            } else if (isSlowInteraction(curTime, startTime)) { // 慢请求监控
                slowInteractionWatcher.requestWatch(recorder, JStackPlusConstant.SLOW_INTERACTION_TYPE_INDEX);
            }
        }
    }

    /**
     * 重置监控可用资源
     */
    private void resetWatcherAvailResource() {
        serviceWatcher.resetAvailResource();
        verySlowInteractionWatcher.resetAvailResource();
        slowInteractionWatcher.resetAvailResource();
    }

    private boolean isVerySlowInteraction(final long curTime, final long startTime) {
        // Window is 5000 to 6000 ms after start; at a 20 ms scan a request in this range is seen
        // about 50 times unless it gets marked as watched.
        return curTime >= startTime + VERY_SLOW_TIME && curTime <= startTime + VERY_SLOW_TIME * 1.2;
    }

    private boolean isSlowInteraction(final long curTime, final long startTime) {
        // Window is from rt to max(1.2·rt, 100) ms after start; for example rt=500 gives 500 to
        // 600, and rt=50 gives 50 to 100. A configured rt above 20 s never matches, because such
        // requests are already marked as expired.
        final long triggerTime = startTime + JStackPlusConfig.getSlowInteractionRt();
        final double expireTime = Math.max(startTime + JStackPlusConfig.getSlowInteractionRt() * 1.2,
                startTime + 100.0);
        return curTime >= triggerTime && curTime <= expireTime;
    }

    @Override
    public long getIntervalWithMills() {
        // Identity conversion, so the scheduler runs every 20 ms.
        return TimeUnit.MILLISECONDS.toMillis(SLOW_INTERACTION_FIND_INTERVAL);
    }
}
