/*
 * Forwards heap-dump requests to one pluggable handler held on the shared singleton; setting a new
 * handler replaces the old one.
 */
package com.alibaba.apm.common.heap;

/**
 *
 * HeapDump service implement for on-std-eagleeye use;
 *
 */
public class EagleEyeHeapDumpService implements HeapDumpServiceInterface {
    private static final EagleEyeHeapDumpService SINGLETON = new EagleEyeHeapDumpService();

    public static EagleEyeHeapDumpService getInstance() {
        return SINGLETON;
    }

    private HeapDumpHandler heapDumpHandler = null;

    public void setHeapDumpHandler(HeapDumpHandler heapDumpHandler) {
        SINGLETON.heapDumpHandler = heapDumpHandler;
    }

    @Override
    public boolean heapDump(boolean isManual, String desc) {
        // With no handler set, no dump is attempted and false is returned.
        if (SINGLETON.heapDumpHandler != null) {
            return SINGLETON.heapDumpHandler.heapDump(isManual, desc);
        }
        return false;
    }
}
