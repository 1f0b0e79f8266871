/*
 * Tests the JStackPlus profiler. A slow trace must leave an interaction snapshot that names the
 * busy method, a service watch must sample only its URL, and stopping a watch must leave the
 * thread's next trace alone. startJStackPlus builds the thread stat logger before
 * ModuleRegister.init, then runs the slow-interaction finder every 20 ms on its own thread, so
 * samples are taken while slowTrace is still busy. Tests switch the profiler on and tune its
 * thresholds, then restore the switches and earlier values in finally blocks, because this config
 * is static and shared by the whole class.
 */
package com.taobao.eagleeye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.config.JStackPlusConfigHandler;
import com.alibaba.apm.jstackplus.core.interaction.ScheduleJStackPlusSlowInteractionFinder;
import com.alibaba.apm.jstackplus.core.service.ScheduleJStackPlusServiceListener;
import com.alibaba.apm.jstackplus.core.stat.ScheduleJStackPlusThreadStatistic;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.watcher.SlowInteractionWatcher;
import com.alibaba.metrics.Compass;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.ReservoirType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JStackPlusTest {

    /**
     * Spins for millis of wall-clock time so the thread stays RUNNABLE inside this method, where a
     * stack sample can catch it; x is returned so the loop's work is used.
     */
    static long computeSlowly(long millis) {
        long end = System.currentTimeMillis() + millis;
        long x = 0;
        while (System.currentTimeMillis() < end) {
            x += Long.numberOfTrailingZeros(x + System.nanoTime());
        }
        return x;
    }

    private static ScheduledExecutorService finder;

    @BeforeAll
    static void startJStackPlus() {
        // the thread stat logger ModuleRegister asks for, built first with a short interval
        new com.alibaba.apm.stat.StatLoggerBuilder("stat-thread-stat", new ModuleRegister.EagleEyeSimpleStoreHandler("stat-thread-stat"))
                .intervalSeconds(1).keyDelimiter('@').buildSingleton();
        ModuleRegister.init();
        // the finder's pass, as the schedule service runs it every 20 ms
        finder = Executors.newSingleThreadScheduledExecutor();
        // Checked exceptions are rethrown unchecked; under scheduleAtFixedRate, a pass that throws
        // stops all later passes.
        finder.scheduleAtFixedRate(() -> {
            try {
                ScheduleJStackPlusSlowInteractionFinder.getInstance().run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 0, 20, TimeUnit.MILLISECONDS);
    }

    @AfterAll
    static void stopFinder() {
        finder.shutdownNow();
    }

    /**
     * A trace of url that waits 100 ms, then keeps its thread busy for 400 ms; returns its id.
     */
    private static String slowTrace(String url) throws InterruptedException {
        EagleEye.startTrace(null, null, url, 0);
        String traceId = EagleEye.getTraceId();
        // Under the 50 ms slow threshold that the tests set, the 100 ms sleep makes the trace slow
        // before the 400 ms busy phase starts, so passes every 20 ms can find computeSlowly on the
        // stack.
        Thread.sleep(100);
        computeSlowly(400);
        EagleEye.endTrace("200");
        return traceId;
    }

    @Test
    void slowRequestLeavesASnapshotAndThreadStatsAreWritten() throws Exception {
        JStackPlusConfigHandler handler = JStackPlusConfigHandler.getInstance();
        // The current threshold and sampling interval are saved so the finally block can restore
        // them.
        int slowRt = JStackPlusConfig.getSlowInteractionRt();
        int samplingInterval = JStackPlusConfig.getInteractionSamplingInterval();
        handler.processJStackPlusCallSwitcher(true);
        // A 50 ms threshold and a sampling interval of 10, both far below slowTrace's 500 ms.
        handler.processJStackPlusSlowInteractionRt(50);
        handler.processJStackPlusInteractionSamplingInterval(10);
        try {
            String traceId = slowTrace("http://shop/jstack-slow");
            List<String> snapshots = LogFiles.await("jstack-plus.log",
                    l -> l.contains("|InteractionSnapshot|" + traceId + "|"), 1, 5000);
            assertEquals(1, snapshots.size());
            // The snapshot must list this class and computeSlowly among its frames.
            assertTrue(snapshots.get(0).contains("com.taobao.eagleeye.JStackPlusTest,computeSlowly,"), snapshots.get(0));
        } finally {
            handler.processJStackPlusCallSwitcher(false);
            handler.processJStackPlusSlowInteractionRt(slowRt);
            handler.processJStackPlusInteractionSamplingInterval(samplingInterval);
        }
        // The snapshot metric tagged type 3 must have counted at least once after the slow trace.
        Compass slowSampling = MetricManager.getCompass("jstackplus",
                new MetricName("middleware.jstackplus.snapshot", Map.of("type", "3"), MetricLevel.TRIVIAL), ReservoirType.BUCKET);
        assertTrue(slowSampling.snapshot()[0] > 0);

        // Runs one thread statistics pass directly on the test thread, which is RUNNABLE while it
        // runs, so a main RUNNABLE line is expected.
        ScheduleJStackPlusThreadStatistic.getInstance().run();
        assertFalse(LogFiles.await("stat-thread-stat.log", l -> l.contains("@main@RUNNABLE@"), 1, 5000).isEmpty());
    }

    @Test
    void serviceWatchSamplesTheWatchedUrlOnly() throws Exception {
        JStackPlusConfigHandler.getInstance().processJStackPlusCallSwitcher(true);
        JStackPlusConfig.setEnableServiceProfiler(true);
        try {
            ScheduleJStackPlusServiceListener listener = ScheduleJStackPlusServiceListener.getInstance();
            // Watches t1 on the watched URL; its status line repeats the arguments in order and
            // ends in START_WATCH.
            listener.updateService("t1", 15000, 50, 10, 1, "http://shop/watched");
            assertFalse(LogFiles.await("jstack-plus-status.log",
                    l -> l.contains("|t1|15000|50|10|1|http://shop/watched|") && l.endsWith("|START_WATCH"), 1, 5000).isEmpty());
            // A second watch requested while t1 is active is expected to be logged as
            // WATCH_SKIPPED.
            listener.updateService("t2", 15000, 50, 10, 1, "http://shop/other");
            assertFalse(LogFiles.await("jstack-plus-status.log", l -> l.contains("|t2|") && l.endsWith("|WATCH_SKIPPED"), 1, 5000).isEmpty());
            // Both traces are slow; only the watched one may leave a snapshot.
            String other = slowTrace("http://shop/not-watched");
            String watched = slowTrace("http://shop/watched");

            assertFalse(LogFiles.await("jstack-plus.log", l -> l.contains("|InteractionSnapshot|" + watched + "|"), 1, 5000).isEmpty());
            assertTrue(LogFiles.lines("jstack-plus.log").stream().noneMatch(l -> l.contains("|" + other + "|")));

            // its one sample taken, the watch ends and reports what it was started with
            listener.run();
            // Exactly one WATCH_FINISHED line, and it names t1, which shows t2 never started.
            List<String> finished = LogFiles.await("jstack-plus-status.log", l -> l.endsWith("|WATCH_FINISHED"), 1, 5000);
            assertTrue(finished.size() == 1 && finished.get(0).contains("|t1|"), finished.toString());
        } finally {
            JStackPlusConfig.setEnableServiceProfiler(false);
            JStackPlusConfigHandler.getInstance().processJStackPlusCallSwitcher(false);
        }
    }

    @Test
    void stopWatchLeavesTheNextRequestOfTheThreadAlone() {
        EagleEye.startTrace(null, null, "http://shop/first", 0);
        // The recorder starts from the first trace's context; updateCtx then points it at the
        // second trace.
        JStackPlusRecorder recorder = new JStackPlusRecorder(1L, "worker-1", EagleEye.getRpcContext());
        String watched = recorder.getTraceId();
        EagleEye.endTrace("200");
        EagleEye.startTrace(null, null, "http://shop/second", 0);
        recorder.updateCtx(EagleEye.getRpcContext());
        String next = recorder.getTraceId();
        EagleEye.endTrace("200");

        // The watch flag is set by hand, and stopWatch gets the first trace id, which is no longer
        // current. The recorder must keep the second trace and still have its flag cleared.
        recorder.isWatch().set(true);
        SlowInteractionWatcher.getInstance().stopWatch(recorder, watched);
        assertEquals(next, recorder.getTraceId());
        assertFalse(recorder.isWatch().get());
    }
}
