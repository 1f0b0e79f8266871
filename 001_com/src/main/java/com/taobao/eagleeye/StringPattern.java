/*
 * Pairs a mutable two-level map, keyed by integer and then by string to Term, with an atomic
 * pattern count. The count can be added to atomically or scaled down by division.
 */
package com.taobao.eagleeye;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class StringPattern {
    private ConcurrentHashMap<Integer, ConcurrentHashMap<String/*原先的term*/, Term>> elemMapping;
    private AtomicInteger                                                                   patternCount;

    public StringPattern(ConcurrentHashMap<Integer, ConcurrentHashMap<String, Term>> elemMapping,
                         AtomicInteger patternCount) {
        super();
        this.elemMapping = elemMapping;
        this.patternCount = patternCount;
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<String, Term>> getElemMapping() {
        return elemMapping;
    }

    public void setElemMapping(ConcurrentHashMap<Integer, ConcurrentHashMap<String, Term>> elemMapping) {
        this.elemMapping = elemMapping;
    }

    public int getPatternCount() {
        return patternCount.get();
    }

    /**
     * Adds atomically and returns the new total.
     */
    public int addAndGet(int count) {
        return patternCount.addAndGet(count);
    }

    /**
     * Integer division truncates, e.g. a count of 7 divided by 2 becomes 3; a divisor of 0 throws
     * ArithmeticException.
     */
    public void divide(int divisor) {
        this.patternCount.set(this.patternCount.get() / divisor);
    }

}
