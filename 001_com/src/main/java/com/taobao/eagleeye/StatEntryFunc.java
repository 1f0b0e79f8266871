/*
 * Base for the values that one stat line holds in a slot. Subclasses give the stat type and
 * values, and appendTo joins the values with the delimiter; a null element prints as "null". The
 * sum and per-second holders add into AtomicLongArray slots without locks, while ArrayFunc swaps
 * its whole array through a volatile field.
 */
package com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * The values one stat line adds up in a slot.
 */
public abstract class StatEntryFunc {

    public abstract String getStatType();

    public abstract Object[] getValues();

    public void appendTo(StringBuilder sb, char delimiter) {
        Object[] values = getValues();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(values[i]);
        }
    }

    /**
     * Each element is read on its own, so a concurrent add may show up in some values and not yet
     * in others.
     */
    static Object[] toValues(AtomicLongArray array) {
        Object[] values = new Object[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i);
        }
        return values;
    }

    /**
     * A count, then one sum per value, then, with buckets, the count of values[0] in each bucket:
     * at most bucket[0], at most bucket[1], ..., above the last.
     */
    static final class SumFunc extends StatEntryFunc {

        private final String statType;

        private final int sums;

        private final int[] buckets;

        private final AtomicLongArray values;

        SumFunc(String statType, int sums, int[] buckets) {
            this.statType = statType;
            this.sums = sums;
            this.buckets = buckets;
            // Layout example with sums 1 and buckets {10,50,100}: 1+1+4 = 6 slots holding count,
            // sum, ≤10, ≤50, ≤100 and >100.
            this.values = new AtomicLongArray(1 + sums + (buckets == null ? 0 : buckets.length + 1));
        }

        void add(long count, long... addends) {
            values.addAndGet(0, count);
            // Addends past sums are ignored; missing ones leave their sums unchanged.
            for (int i = 0; i < sums && i < addends.length; i++) {
                values.addAndGet(1 + i, addends[i]);
            }
            // With no addends, the count is still added but no bucket is.
            if (buckets != null && addends.length > 0) {
                int bucket = 0;
                // The loop stops at the first threshold not below the value. 50 stops at 50, which
                // is bucket 1 and slot 1+1+1 = 3. 200 passes every threshold, giving bucket 3, the
                // "above" slot.
                while (bucket < buckets.length && addends[0] > buckets[bucket]) {
                    bucket++;
                }
                values.incrementAndGet(1 + sums + bucket);
            }
        }

        @Override
        public String getStatType() {
            return statType;
        }

        @Override
        public Object[] getValues() {
            return toValues(values);
        }
    }

    /**
     * One count per second of the slot.
     */
    static final class PerSecondFunc extends StatEntryFunc {

        private final long timeSlot;

        private final AtomicLongArray counts;

        PerSecondFunc(long timeSlot, long intervalMillis) {
            this.timeSlot = timeSlot;
            // One counter per whole second of the interval, and at least one: 60000 ms gives 60
            // counters, 500 ms gives 1.
            this.counts = new AtomicLongArray((int) Math.max(1, intervalMillis / 1000));
        }

        void count(long nowMillis) {
            // The second since the slot start, clamped to the array. A time before the slot counts
            // in 0; a late one such as timeSlot+61500 with 60 counters counts in 59.
            int second = (int) ((nowMillis - timeSlot) / 1000);
            counts.incrementAndGet(Math.max(0, Math.min(second, counts.length() - 1)));
        }

        @Override
        public String getStatType() {
            return "perSecondCount";
        }

        @Override
        public Object[] getValues() {
            return toValues(counts);
        }
    }

    /**
     * Values set as a whole; the last set wins.
     */
    static final class ArrayFunc extends StatEntryFunc {

        private final String statType;

        /**
         * Starts empty, so a line written before any set has no values. volatile so the writer
         * thread sees the latest array.
         */
        volatile Object[] values = new Object[0];

        ArrayFunc(String statType) {
            this.statType = statType;
        }

        @Override
        public String getStatType() {
            return statType;
        }

        @Override
        public Object[] getValues() {
            return values;
        }
    }
}
