package com.taobao.eagleeye;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * One time slot of a stat logger: its entries and what they added up to.
 */
public class StatRollingData {

    private final StatLogger statLogger;

    private final long timeSlot;

    private final long rollingTimeMillis;

    private final Map<StatEntry, StatEntryFunc> entries = new ConcurrentHashMap<StatEntry, StatEntryFunc>();

    StatRollingData(StatLogger statLogger, long timeSlot, long rollingTimeMillis) {
        this.statLogger = statLogger;
        this.timeSlot = timeSlot;
        this.rollingTimeMillis = rollingTimeMillis;
    }

    /**
     * The function of entry, made by factory on first use. Null when the entry already holds a
     * function of another type, or when the slot is full and the logger skips new entries then.
     */
    StatEntryFunc getOrCreate(StatEntry entry, String statType, Supplier<StatEntryFunc> factory) {
        StatEntryFunc func = entries.get(entry);
        if (func == null) {
            if (statLogger.isSkipWhenFull() && entries.size() >= statLogger.getMaxEntryCount()) {
                return null;
            }
            StatEntryFunc created = factory.get();
            func = entries.putIfAbsent(entry, created);
            if (func == null) {
                func = created;
            }
        }
        return statType.equals(func.getStatType()) ? func : null;
    }

    public StatLogger getStatLogger() {
        return statLogger;
    }

    public long getTimeSlot() {
        return timeSlot;
    }

    public long getRollingTimeMillis() {
        return rollingTimeMillis;
    }

    public Set<Map.Entry<StatEntry, StatEntryFunc>> getStatEntrySet() {
        return entries.entrySet();
    }
}
