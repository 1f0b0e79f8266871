/*
 * Formats epoch milliseconds as local date-time text. The DateTimeFormatter instances are
 * immutable, so the static ones are shared across threads. The zone is the JVM default at
 * construction; format(0) in UTC gives "1970-01-01 00:00:00.000".
 */
package com.taobao.eagleeye;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Thread-safe time formatting for log lines, in the zone of this JVM.
 */
public class FastDateFormat {

    private static final DateTimeFormatter WITH_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static final DateTimeFormatter WITHOUT_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ZoneId zone = ZoneId.systemDefault();

    public String format(long timeMillis) {
        return WITH_MS.format(Instant.ofEpochMilli(timeMillis).atZone(zone));
    }

    public String formatWithoutMs(long timeMillis) {
        return WITHOUT_MS.format(Instant.ofEpochMilli(timeMillis).atZone(zone));
    }
}
