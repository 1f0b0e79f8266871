/*
 * Builds a trace id by joining the IPv4 address as hex, the current milliseconds and a sequence
 * number. When the given address cannot be parsed it falls back to the local address, and then to
 * a fixed loopback value.
 */
package com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes trace ids of 8 hex digits for the IPv4 address that generates them, 13 digits of
 * milliseconds and a 4-digit sequence, e.g. "0a000001" + "1734450000000" + "1001".
 */
public final class TraceIdGenerator {

    private static final AtomicInteger SEQUENCE = new AtomicInteger(1000);

    private TraceIdGenerator() {
    }

    /**
     * A null or unparsable ip means the local address.
     */
    public static String generate(String ip) {
        String hex = ipToHex(ip);
        if (hex == null) {
            hex = ipToHex(EagleEyeCoreUtils.getLocalAddress());
        }
        if (hex == null) {
            hex = "7f000001";
        }
        return hex + System.currentTimeMillis() + nextSequence();
    }

    private static int nextSequence() {
        for (;;) {
            int current = SEQUENCE.get();
            // The sequence wraps from 9000 back to 1000 and so always has four digits; when
            // another thread moved it first, compareAndSet fails and the loop reads again, so no
            // two concurrent callers get the same step.
            int next = current >= 9000 ? 1000 : current + 1;
            if (SEQUENCE.compareAndSet(current, next)) {
                return next;
            }
        }
    }

    private static String ipToHex(String ip) {
        if (ip == null) {
            return null;
        }
        // Surrounding whitespace is trimmed first; "1.2.3" or "1.2.3.4.5" fails this check.
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            return null;
        }
        StringBuilder sb = new StringBuilder(8);
        for (String part : parts) {
            try {
                int n = Integer.parseInt(part);
                if (n < 0 || n > 255) {
                    return null;
                }
                // Each octet becomes exactly two lowercase hex digits, with a leading zero where
                // needed: 10 gives "0a", 255 gives "ff".
                sb.append(Character.forDigit(n >> 4, 16)).append(Character.forDigit(n & 0xf, 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return sb.toString();
    }
}
