/*
 * Service contract for a heap dump, manual or not, with a description.
 */
package com.alibaba.apm.common.heap;

public interface HeapDumpServiceInterface {

    boolean heapDump(boolean isManual, String desc);
}
