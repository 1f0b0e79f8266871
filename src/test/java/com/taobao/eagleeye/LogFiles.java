package com.taobao.eagleeye;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Reads the logs the agent writes under EagleEye.EAGLEEYE_LOG_DIR, waiting for lines that are
 * written asynchronously.
 */
public final class LogFiles {

    private LogFiles() {
    }

    public static Path path(String fileName) {
        return Paths.get(EagleEye.EAGLEEYE_LOG_DIR, fileName);
    }

    public static List<String> lines(String fileName) {
        try {
            return Files.readAllLines(path(fileName), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Waits up to timeoutMillis until at least count lines of the file match, and returns the
     * matching lines.
     */
    public static List<String> await(String fileName, Predicate<String> match, int count, long timeoutMillis) {
        return poll(() -> lines(fileName).stream().filter(match).collect(Collectors.toList()),
                found -> found.size() >= count, timeoutMillis);
    }

    /**
     * Waits up to timeoutMillis until the counts (the first value after the last '|') of the
     * matching stat lines add up to expectedCount, and returns each value column summed over
     * them: an entry counted across the end of a time slot stands on two lines.
     */
    public static long[] awaitValues(String fileName, Predicate<String> match, long expectedCount, long timeoutMillis) {
        return poll(() -> {
            long[] sums = new long[0];
            for (String line : lines(fileName)) {
                if (match.test(line)) {
                    String[] values = line.substring(line.lastIndexOf('|') + 1).split(",");
                    sums = Arrays.copyOf(sums, Math.max(sums.length, values.length));
                    for (int i = 0; i < values.length; i++) {
                        sums[i] += Long.parseLong(values[i].trim());
                    }
                }
            }
            return sums;
        }, sums -> sums.length > 0 && sums[0] >= expectedCount, timeoutMillis);
    }

    private static <T> T poll(Supplier<T> read, Predicate<T> done, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        T value;
        while (!done.test(value = read.get()) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return value;
    }
}
