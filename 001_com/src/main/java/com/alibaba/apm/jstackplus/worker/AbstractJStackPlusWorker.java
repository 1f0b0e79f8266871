/*
 * Template for a sampling job. Subclasses supply isOver, processThread and storeStackTraceStat and
 * fill rootStat. start() submits the worker to the watcher's executor, and run() drives the loop.
 * However run ends (result stored, interrupted or failed), releaseResource runs in finally; start
 * calls it itself if the submission is rejected.
 */
package com.alibaba.apm.jstackplus.worker;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.jstackplus.observable.JStackPlusObservable;
import com.alibaba.apm.utils.EagleEyeCoreUtil;

import java.lang.management.ThreadMXBean;
import java.util.concurrent.ExecutorService;

/**
 * The sampling loop: until isOver() or maxListenSpan ms have passed (then isTimeout), take a
 * sample with processThread(), tell the observers, wait intervalMillis. Then store the tree
 * (processResult) and release the resources. listenSpan ends as the time actually listened.
 */
public abstract class AbstractJStackPlusWorker implements Runnable {

    protected final int type;

    protected final int intervalMillis;

    private final int maxListenSpan;

    private final ExecutorService executor;

    protected long listenSpan;

    protected boolean isTimeout;

    protected StackTraceStat rootStat;

    protected final ThreadMXBean threadMXBean = EagleEyeCoreUtil.getThreadMXBean();

    /**
     * Id of the pool thread running the loop. It is set first thing in run, before any sample, so
     * it is already valid inside processThread.
     */
    protected long currentThreadId;

    public AbstractJStackPlusWorker(int type, ExecutorService executor, int maxListenSpan, int intervalMillis) {
        this.type = type;
        this.executor = executor;
        this.maxListenSpan = maxListenSpan;
        this.intervalMillis = intervalMillis;
    }

    public abstract boolean isOver();

    /**
     * Takes one sample; the ms it took, or -1 when it failed.
     */
    public abstract long processThread();

    public abstract void storeStackTraceStat(StackTraceStat root);

    /**
     * If the executor rejects the task, for example after shutdownNow, the error is logged and the
     * resource released here, because run never reaches its finally block.
     */
    public void start() {
        try {
            executor.submit(this);
        } catch (Throwable t) {
            TraceLogger.warn("JStack Plus worker cannot start", t);
            releaseResource();
        }
    }

    @Override
    public void run() {
        currentThreadId = Thread.currentThread().getId();
        long begin = System.currentTimeMillis();
        try {
            while (!isOver()) {
                // The timeout is checked only before each sample, so the time actually spent can
                // pass maxListenSpan by up to one sample plus one sleep.
                if (System.currentTimeMillis() - begin > maxListenSpan) {
                    isTimeout = true;
                    break;
                }
                long cost = processThread();
                // A negative cost ends the loop without telling the observers, but processResult
                // still stores whatever tree has been built so far.
                if (cost < 0) {
                    break;
                }
                JStackPlusObservable.getSingleton().notifyObservers(type, cost);
                Thread.sleep(intervalMillis);
            }
            // Reached only when the loop ends normally. An interrupted sleep skips storing the
            // result and sets the interrupt flag again.
            listenSpan = System.currentTimeMillis() - begin;
            processResult();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            TraceLogger.warn("JStack Plus worker failed", t);
        } finally {
            releaseResource();
        }
    }

    /**
     * Skipped when no sample ever created rootStat.
     */
    public void processResult() {
        if (rootStat != null) {
            storeStackTraceStat(rootStat);
        }
    }

    /**
     * Does nothing by default; subclasses override it to give back what they hold.
     */
    public void releaseResource() {
    }
}
