/*
 * Renders one statistics entry and its accumulated values as text, using the given time, name and
 * delimiters.
 */
package com.alibaba.apm.stat;

import java.util.Map;

public interface StatLogFormatter {

	String format(Map.Entry<StatEntry, StatEntryFunc> entry,
			StringBuilder builder,
			long time,
			String statName,
			char entryDelimiter,
			char keyDelimiter,
			char valueDelimiter);

}
