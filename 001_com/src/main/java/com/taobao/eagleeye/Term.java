/*
 * Holds a name and an atomic counter. The counter can be incremented atomically or scaled down by
 * integer division.
 */
package com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicInteger;

class Term {
	private String name;
    private AtomicInteger termCount;

    public Term(String name, AtomicInteger termCount) {
        this.name = name;
        this.termCount = termCount;
    }

    public int getTermCount() {
        return termCount.get();
    }

    public int addAndGet(int count) {
        return termCount.addAndGet(count);
    }

    /**
     * Truncates, e.g. 5 divided by 2 becomes 2; a divisor of 0 throws ArithmeticException.
     */
    public void divide(int divisor) {
        this.termCount.set(this.termCount.get() / divisor);
    }

    /**
     * Replaces the counter object, so later updates no longer reach any holder of the old
     * AtomicInteger.
     */
    public void setTermCount(AtomicInteger termCount) {
        this.termCount = termCount;
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


}
