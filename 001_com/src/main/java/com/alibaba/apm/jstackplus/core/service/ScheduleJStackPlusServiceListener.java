/*
 * Runs at most one time-limited watch on a named service at a time. updateService starts a watch
 * only when none is running and 15 s have passed since the last deadline, then stores the
 * duration, trigger, interval and count after passing them through JStackPlusUtils.validate. The
 * finder calls checkTimeAndCountAndService for each recorder, and callers of decreaseCount use up
 * the count. This task runs every 5 s and ends the watch once its deadline has passed or the count
 * is used up, restoring the defaults. Each outcome (invalid, started, skipped, finished) is logged
 * and stored in both stores under the status key as "time|desc|STATUS".
 */
package com.alibaba.apm.jstackplus.core.service;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.schedule.ScheduleTask;
import com.alibaba.apm.common.store.ArmsStoreServer;
import com.alibaba.apm.common.store.EagleEyeStoreServer;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.utils.CommonUtil;
import com.alibaba.apm.utils.EagleEyeCoreUtil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 特定服务请求监听器
 * 注意多线程安全
 */
public class ScheduleJStackPlusServiceListener implements ScheduleTask {

    /**
     * The max/min pairs below are passed to JStackPlusUtils.validate for duration, trigger,
     * interval and count.
     */
    private static final int MAX_WATCH_DURATION = 24 * 60 * 60 * 1000;
    private static final int MIN_WATCH_DURATION = 15 * 1000;

    private static final int MAX_WATCH_TRIGGER = 60 * 1000;
    private static final int MIN_WATCH_TRIGGER = 10;

    private static final int MAX_WATCH_INTERVAL = 10 * 1000;
    private static final int MIN_WATCH_INTERVAL = 5;

    private static final int MAX_WATCH_COUNT = 100;
    private static final int MIN_WATCH_COUNT = 1;


    /**
     * Measured from watchTimeDeadline, which reset sets to the finish time; a watch that ended at
     * T blocks new ones until after T+15 s.
     */
    private static final long SERVICE_WATCH_INTERVAL = 15 * 1000;  // 上次监控结束后需间隔15s
    private static final String INVALID_PARAMS = "INVALID_PARAMETERS";
    private static final String START_WATCH = "START_WATCH";
    private static final String WATCH_FINISHED = "WATCH_FINISHED";
    private static final String WATCH_SKIPPED = "WATCH_SKIPPED";
    private static final ArmsStoreServer ARMS_STORE_SERVER = ArmsStoreServer.getInstance();
    private static final EagleEyeStoreServer EAGLEEYE_STORE_SERVER = EagleEyeStoreServer.getInstance();

    //********************** ServiceListener单例 **********************
    private static final ScheduleJStackPlusServiceListener INSTANCE = new ScheduleJStackPlusServiceListener();

    public static ScheduleJStackPlusServiceListener getInstance() {
        return INSTANCE;
    }

    private ScheduleJStackPlusServiceListener() {
    }

    //********************** 请求监听部分逻辑 **********************
    private volatile long watchTimeDeadline = 0;
    private volatile int watchTrigger = MAX_WATCH_TRIGGER;        // ms
    private volatile int watchInterval = MAX_WATCH_INTERVAL;       // ms
    private final AtomicInteger watchCount = new AtomicInteger(0);        // watch次数

    /**
     * Written only by the caller that won the isRunning CAS, and by reset.
     */
    private String watchTaskId = "";
    private String watchService = "";
    private String watchDesc = "";

    /**
     * Gates a single watch at a time: set by the winning CAS in updateService, cleared last in
     * reset.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    public void updateService(final String taskId, final int duration, final int trigger,
                              final int interval, final int count, final String service) {
        // With service profiling disabled, the call returns without reporting anything.
        if (!JStackPlusConfig.isEnableServiceProfiler()) return;
        final long curTime = System.currentTimeMillis();
        // Built from the raw, unvalidated arguments, so every report carries what was requested,
        // including invalid or skipped calls. Only a started watch keeps it for its finish report.
        final String desc = buildDesc(taskId, duration, trigger, interval, count, service);

        // 参数错误
        if (CommonUtil.isBlank(service)) {
            reportInvalidParams(curTime, desc);
            return;
        }

        // CAS开始请求侦听
        if (curTime > (watchTimeDeadline + SERVICE_WATCH_INTERVAL) && isRunning.compareAndSet(false, true)) {
            // The time check runs before the CAS, so a call within the cooldown never flips the
            // flag. Until watchCount is set below it is still 0, from reset or from its initial
            // value, so checkTimeAndCountAndService keeps returning false while these fields are
            // filled in.
            watchTaskId = taskId;
            watchService = service;
            watchDesc = desc;
            // The deadline is absolute: the current time plus the validated duration.
            watchTimeDeadline = curTime + (JStackPlusUtils.validate(duration, MAX_WATCH_DURATION, MIN_WATCH_DURATION));
            watchTrigger = JStackPlusUtils.validate(trigger, MAX_WATCH_TRIGGER, MIN_WATCH_TRIGGER);
            watchInterval = JStackPlusUtils.validate(interval, MAX_WATCH_INTERVAL, MIN_WATCH_INTERVAL);
            // Set in place, so every worker decrements the one counter.
            watchCount.set(JStackPlusUtils.validate(count, MAX_WATCH_COUNT, MIN_WATCH_COUNT));
            reportStartWatch(curTime);
        } else {
            reportSkipWatch(curTime, desc);
        }
    }

    /**
     * 检查时间、数量和服务是否符合要求
     */
    public boolean checkTimeAndCountAndService(final long curTime, final long startTime, final String service) {
        // True only if every condition holds. For example, with trigger 1000 and start 0, a
        // current time of 1000 fails (strict) and 1001 passes, given that the count is above zero,
        // the deadline is ahead and the service matches. A null service fails the equals check.
        return isRunning.get() &&
                (watchCount.get() > 0) &&
                curTime < watchTimeDeadline &&
                curTime > startTime + watchTrigger &&
                watchService.equals(service);
    }

    /**
     * Nothing stops the count from going below zero; isOver treats any value ≤ 0 as finished.
     */
    public void decreaseCount() {
        watchCount.decrementAndGet();
    }

    public int getWatchInterval() {
        return watchInterval;
    }

    @Override
    public void run() throws Exception {
        // Checked only every 5 s, so a watch can stay running up to 5 s past its deadline, but
        // checkTimeAndCountAndService already rejects matches once the deadline has passed.
        if (!isRunning.get() || !isOver()) {
            return;
        }
        reset();
    }

    private boolean isOver() {
        return System.currentTimeMillis() > watchTimeDeadline || watchCount.get() <= 0;
    }

    private void reset() {
        final long curTime = System.currentTimeMillis();
        // Reported before the fields are cleared so the finish record still carries the watch's
        // description.
        reportFinishWatch(curTime);
        watchCount.set(0);
        // Setting the deadline to now starts the 15 s cooldown from the finish time.
        watchTimeDeadline = curTime;
        watchTrigger = MAX_WATCH_TRIGGER;
        watchInterval = MAX_WATCH_INTERVAL;
        watchService = "";
        watchTaskId = "";
        watchDesc = "";
        // Cleared last so a concurrent updateService cannot start a new watch before the old
        // fields are reset.
        isRunning.compareAndSet(true, false);
    }

    @Override
    public long getIntervalWithMills() {
        return TimeUnit.SECONDS.toMillis(5);
    }

    /**
     * Pipe-joined in a fixed order, then the local address is appended; a null taskId or service
     * appears as "null".
     */
    private String buildDesc(final String taskId, final int duration, final int trigger,
                             final int interval, final int count, final String service) {
        StringBuilder sb = new StringBuilder();
        return sb.append(taskId)
                .append("|").append(duration)
                .append("|").append(trigger)
                .append("|").append(interval)
                .append("|").append(count)
                .append("|").append(service)
                .append("|").append(EagleEyeCoreUtil.getLocalAddress())
                .toString();
    }

    /**
     * The record is the current time, the description and the status tag joined by pipes, sent to
     * both stores under the same key.
     */
    private void reportInvalidParams(final long curTime, final String desc) {
        String invalidParamsDesc = curTime + "|" + desc + "|" + INVALID_PARAMS;
        TraceLogger.warn("JStack Plus service watch invalid params: " + invalidParamsDesc);
        ARMS_STORE_SERVER.store(JStackPlusConstant.JSTACK_PLUS_STATUS_KEY, invalidParamsDesc);
        EAGLEEYE_STORE_SERVER.store(JStackPlusConstant.JSTACK_PLUS_STATUS_KEY, invalidParamsDesc);
    }

    private void reportStartWatch(final long curTime) {
        String startWatchDesc = curTime + "|" + watchDesc + "|" + START_WATCH;
        TraceLogger.warn("JStack Plus service watch start: " + startWatchDesc);
        ARMS_STORE_SERVER.store(JStackPlusConstant.JSTACK_PLUS_STATUS_KEY, startWatchDesc);
        EAGLEEYE_STORE_SERVER.store(JStackPlusConstant.JSTACK_PLUS_STATUS_KEY, startWatchDesc);
    }

    private void reportSkipWatch(final long curTime, final String desc) {
        String skipWatchDesc = curTime + "|" + desc + "|" + WATCH_SKIPPED;
        TraceLogger.warn("Skipped, JStack Plus last service watch has not finished: " + skipWatchDesc);
        ARMS_STORE_SERVER.store(JStackPlusConstant.JSTACK_PLUS_STATUS_KEY, skipWatchDesc);
        EAGLEEYE_STORE_SERVER.store(JStackPlusConstant.JSTACK_PLUS_STATUS_KEY, skipWatchDesc);
    }

    private void reportFinishWatch(final long curTime) {
        String finishWatchDesc = curTime + "|" + watchDesc + "|" + WATCH_FINISHED;
        TraceLogger.warn("JStack Plus service watch finish: " + finishWatchDesc);
        ARMS_STORE_SERVER.store(JStackPlusConstant.JSTACK_PLUS_STATUS_KEY, finishWatchDesc);
        EAGLEEYE_STORE_SERVER.store(JStackPlusConstant.JSTACK_PLUS_STATUS_KEY, finishWatchDesc);
    }
}
