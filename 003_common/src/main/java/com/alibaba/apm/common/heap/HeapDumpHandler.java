/*
 * Callback asked for a heap dump, manual or not, with a description.
 */
package com.alibaba.apm.common.heap;

public interface HeapDumpHandler {

    boolean heapDump(boolean isManual, String desc);
}
