/*
 * Allows at most maxTokens acquisitions per fixed window of intervalMillis, with the caller
 * passing the current time; acquire is synchronized so the window reset and the count change
 * happen together.
 */
package com.taobao.eagleeye;

/**
 * Grants at most maxTokens acquisitions per interval of intervalMillis.
 */
public class TokenBucket {

    private final long maxTokens;

    private final long intervalMillis;

    private long windowStart;

    private long used;

    public TokenBucket(long maxTokens, long intervalMillis) {
        this.maxTokens = maxTokens;
        this.intervalMillis = intervalMillis;
    }

    public synchronized boolean acquire(long nowMillis) {
        // windowStart starts at 0, so the first call opens a new window.
        if (nowMillis - windowStart >= intervalMillis) {
            windowStart = nowMillis;
            used = 0;
        }
        if (used < maxTokens) {
            used++;
            return true;
        }
        return false;
    }
}
