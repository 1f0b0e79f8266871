/*
 * Formats one stat line as the interval start time without milliseconds, then the entry's keys,
 * then its totals, with the entry delimiter between the three parts.
 */
package com.alibaba.apm.stat;

import com.taobao.eagleeye.FastDateFormat;

import java.util.Map;

/**
 * time|keys|values, e.g. "2025-01-01 10:00:00|10.0.0.1,dom,name|1,1".
 */
public class EagleEyeStatLoggerFormatterImpl implements StatLogFormatter {

    private static final FastDateFormat DATE_FORMAT = new FastDateFormat();

    @Override
    public String format(Map.Entry<StatEntry, StatEntryFunc> entry, StringBuilder builder, long time, String statName,
                         char entryDelimiter, char keyDelimiter, char valueDelimiter) {
        builder.append(DATE_FORMAT.formatWithoutMs(time)).append(entryDelimiter);
        entry.getKey().appendTo(builder, keyDelimiter);
        builder.append(entryDelimiter);
        entry.getValue().appendTo(builder, valueDelimiter);
        // The caller clears the builder before each entry, so the result holds this one line only.
        return builder.toString();
    }
}
