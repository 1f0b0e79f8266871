package com.taobao.eagleeye;

import java.util.Arrays;

/**
 * The keys of one stat line. Each method adds to the line's values in the current slot; the
 * first method used on the keys in a slot fixes what the line holds.
 */
public class StatEntry {

    private final StatLogger statLogger;

    private final String[] keys;

    StatEntry(StatLogger statLogger, String[] keys) {
        this.statLogger = statLogger;
        this.keys = keys;
    }

    private StatEntryFunc func(String statType, java.util.function.Supplier<StatEntryFunc> factory) {
        return statLogger.getRollingData().getOrCreate(this, statType, factory);
    }

    private void sum(String statType, boolean detail, long count, long... values) {
        StatEntryFunc.SumFunc func = (StatEntryFunc.SumFunc) func(statType,
                () -> new StatEntryFunc.SumFunc(statType, values.length, detail ? EagleEyeCoreUtils.bucketThresholds : null));
        if (func != null) {
            func.add(count, values);
        }
    }

    public void count() {
        count(1);
    }

    public void count(long count) {
        sum("count", false, count);
    }

    public void countAndSum(long value) {
        sum("countAndSum", false, 1, value);
    }

    /**
     * Also counts value into the rt bucket it falls in (EagleEyeCoreUtils.bucketThresholds).
     */
    public void countAndSumWithDetail(long value) {
        sum("countAndSumWithDetail", true, 1, value);
    }

    public void countAndMultiSum(long... values) {
        sum("countAndMultiSum", false, 1, values);
    }

    /**
     * Buckets the first value.
     */
    public void countAndMultiSumWithDetail(long... values) {
        sum("countAndMultiSumWithDetail", true, 1, values);
    }

    /**
     * Counts into the second of the slot it happens in.
     */
    public void perSecondCount() {
        StatRollingData data = statLogger.getRollingData();
        StatEntryFunc func = data.getOrCreate(this, "perSecondCount",
                () -> new StatEntryFunc.PerSecondFunc(data.getTimeSlot(), statLogger.getIntervalMillis()));
        if (func != null) {
            ((StatEntryFunc.PerSecondFunc) func).count(System.currentTimeMillis());
        }
    }

    public void arraySet(long... values) {
        set("arraySet", Arrays.stream(values).boxed().toArray());
    }

    public void strArray(String... values) {
        set("strArray", values.clone());
    }

    private void set(String statType, Object[] values) {
        StatEntryFunc func = func(statType, () -> new StatEntryFunc.ArrayFunc(statType));
        if (func != null) {
            ((StatEntryFunc.ArrayFunc) func).values = values;
        }
    }

    /**
     * The keys joined by delimiter; a null key is written empty.
     */
    public void appendTo(StringBuilder sb, char delimiter) {
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            if (keys[i] != null) {
                sb.append(keys[i]);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StatEntry && Arrays.equals(keys, ((StatEntry) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }
}
