package com.alibaba.apm.jstackplus.model;

/**
 * The live threads of one name group, state and stack: how many, and the CPU time they used
 * since the last snapshot (ns).
 */
public class JStackPlusGlobalSnapshot {

    private final String threadNameGroup;

    private final String threadState;

    private final String stackTrace;

    private long count;

    private long cpuTime;

    public JStackPlusGlobalSnapshot(String threadNameGroup, String threadState, String stackTrace) {
        this.threadNameGroup = threadNameGroup;
        this.threadState = threadState;
        this.stackTrace = stackTrace;
    }

    public void add(long cpuTime) {
        this.count++;
        this.cpuTime += cpuTime;
    }

    public String getThreadNameGroup() {
        return threadNameGroup;
    }

    public String getThreadState() {
        return threadState;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public long getCount() {
        return count;
    }

    public long getCpuTime() {
        return cpuTime;
    }
}
