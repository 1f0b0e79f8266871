/*
 * Tests stat loggers: BizMonitor lines per key set, the lines of the JVM and runtime exposers,
 * detail buckets and entry limits, interval checks in the builder, and the rolling of time slots.
 * File checks wait for the asynchronous writer through LogFiles, while the in-memory checks read
 * the current slot's rolling data directly.
 */
package com.taobao.eagleeye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StatLogTest {

    @Test
    void bizMonitorCountsEachKeySetOnItsOwnLine() {
        // The logger BizMonitor asks for, built first with a short interval.
        EagleEye.statLoggerBuilder("biz-monitor").intervalSeconds(1).maxBackupIndex(2).buildSingleton();
        for (int i = 0; i < 3; i++) {
            // Three counts on the same key set must end up as a count of 3.
            BizMonitor.stat("app", "k1", "k2").count();
        }
        BizMonitor.stat("app", "k1", "k3").count();
        // The assert below expects the comma to be written as a space and '|' as '@', so the key
        // cannot split the line's fields.
        BizMonitor.stat("app", "a,b|c").count();

        // awaitValues sums the count over every matching line, because an entry counted across a
        // slot boundary is written twice; [0] is that count.
        assertEquals(3, LogFiles.awaitValues("biz-monitor.log", l -> l.contains("|count|app,k1,k2,|"), 3, 5000)[0]);
        assertEquals(1, LogFiles.awaitValues("biz-monitor.log", l -> l.contains("|count|app,k1,k3,|"), 1, 5000)[0]);
        assertEquals(1, LogFiles.awaitValues("biz-monitor.log", l -> l.contains("|count|app,a b@c,,|"), 1, 5000)[0]);
    }

    @Test
    void jvmExposersWriteTheirLines() throws Exception {
        // Builds both loggers before the exposers run; the runtime logger separates values with a
        // space.
        EagleEye.statLoggerBuilder("eagleeye-jvm").intervalSeconds(1).maxFileSizeMB(10).buildSingleton();
        EagleEye.statLoggerBuilder("eagleeye-runtime").intervalSeconds(1).valueDelimiter(' ').buildSingleton();
        for (ScheduleTask task : new ScheduleTask[] {new ScheduleGcInfoExposer(), new ScheduleMemoryInfoExposer(),
                new ScheduleClassLoadingInfoExposer(), new ScheduleOsInfoExposer(), new ScheduleRuntimeInfoExposer()}) {
            // Each task is run once, directly on this thread, rather than by a schedule.
            task.run();
        }
        String pid = EagleEyeCoreUtils.getCurrrentPidString();
        for (String kind : new String[] {",gc,", ",memory,", ",classloading,all", ",os,stat"}) {
            assertFalse(LogFiles.await("eagleeye-jvm.log", l -> l.contains("|arraySet|" + pid + kind), 1, 5000).isEmpty(), kind);
        }
        assertFalse(LogFiles.await("eagleeye-runtime.log", l -> l.contains("|strArray|" + pid + ",runtime,name|"), 1, 5000).isEmpty());
    }

    private static List<Object> values(StatLogger logger) {
        // Flattens the value arrays of every entry in the current slot, in entry-set order.
        return logger.getRollingData().getStatEntrySet().stream().map(Map.Entry::getValue)
                .flatMap(f -> Arrays.stream(f.getValues())).collect(Collectors.toList());
    }

    @Test
    void detailBucketsFullSlotsAndMixedUseFollowTheirRules() {
        // The thresholds are a static field, so they stay set for any later code in the JVM.
        EagleEyeCoreUtils.bucketThresholds = new int[] {10, 100};
        StatLogger detail = EagleEye.statLoggerBuilder("test-detail").intervalSeconds(900).buildSingleton();
        // With thresholds 10 and 100, the times 5 and 10 fall in the first bucket, 60 in the
        // second and 5000 in the last. That gives count 4, sum 5075 and buckets 2, 1, 1. The later
        // countAndSum(1) on the same key leaves these values as they are.
        for (long rt : new long[] {5, 10, 60, 5000}) {
            detail.stat("k").countAndSumWithDetail(rt);
        }
        detail.stat("k").countAndSum(1);
        assertEquals(Arrays.asList(4L, 5075L, 2L, 1L, 1L), values(detail));

        // With room for one entry and skipWhenFull set, "b" is dropped and "a" reaches 1 + 2 = 3.
        StatLogger skip = EagleEye.statLoggerBuilder("test-skip").intervalSeconds(900).maxEntryCount(1).skipWhenFull(true).buildSingleton();
        skip.stat("a").count();
        skip.stat("b").count();
        skip.stat("a").count(2);
        assertEquals(Arrays.asList(3L), values(skip));

        // Without skipWhenFull, "b" still gets an entry beyond the limit, so two entries give two
        // values.
        StatLogger keep = EagleEye.statLoggerBuilder("test-keep").intervalSeconds(900).maxEntryCount(1).buildSingleton();
        keep.stat("a").count();
        keep.stat("b").count();
        assertEquals(2, values(keep).size());
    }

    @Test
    void builderRejectsIntervalsOutsideTheRule() {
        // 0, 7, 90 and 1200 must be rejected, while 900 is accepted without an exception.
        for (int bad : new int[] {0, 7, 90, 1200}) {
            assertThrows(IllegalArgumentException.class, () -> EagleEye.statLoggerBuilder("x").intervalSeconds(bad));
        }
        EagleEye.statLoggerBuilder("x").intervalSeconds(900);
    }

    @Test
    void rollingClosesASlotOnlyWhenItsTimeIsUp() throws Exception {
        // Uses 1000 ms slots, which is why the next slot below is expected 1000 later.
        StatLogger logger = new StatLogger("test-rolling", null, 1000, 10, false, '|', ',', ',');
        logger.stat("k").count();
        StatRollingData first = logger.getRollingData();
        // Checks for no early roll only when more than 50 ms remain, so the test does not race the
        // slot's end.
        if (first.getRollingTimeMillis() - System.currentTimeMillis() > 50) {
            assertEquals(null, logger.rolling());
        }
        // Sleeps until 10 ms past the rolling time. rolling() then hands back the closed slot, and
        // the new slot starts empty, one interval later.
        Thread.sleep(Math.max(0, first.getRollingTimeMillis() - System.currentTimeMillis()) + 10);
        assertEquals(first, logger.rolling());
        assertEquals(first.getTimeSlot() + 1000, logger.getRollingData().getTimeSlot());
        assertTrue(logger.getRollingData().getStatEntrySet().isEmpty());
    }
}
