/*
 * Holds a fixed set of fully qualified method names and answers whether a frame's class and method
 * match one of them. Matching is exact, so the line number plays no part.
 */
package com.alibaba.apm.jstackplus.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Top frames of threads that wait rather than work: parking, sleeping, monitor waits and
 * blocking socket and selector I/O.
 */
public final class BlockCall {

    /**
     * Old and new JDK names are both listed (for example sun.misc.Unsafe.park and
     * jdk.internal.misc.Unsafe.park) because the waiting frame's name depends on the runtime.
     */
    private static final Set<String> BLOCK_CALLS = new HashSet<String>(Arrays.asList(
            "java.lang.Object.wait",
            "java.lang.Object.wait0",
            "java.lang.Thread.sleep",
            "java.lang.Thread.sleep0",
            "jdk.internal.misc.Unsafe.park",
            "sun.misc.Unsafe.park",
            "sun.nio.ch.EPoll.wait",
            "sun.nio.ch.EPollArrayWrapper.epollWait",
            "sun.nio.ch.KQueue.poll",
            "sun.nio.ch.Net.poll",
            "sun.nio.ch.Net.accept",
            "sun.nio.ch.SocketDispatcher.read0",
            "java.net.SocketInputStream.socketRead0",
            "java.net.PlainSocketImpl.socketAccept",
            "java.io.FileInputStream.readBytes"));

    private BlockCall() {
    }

    /**
     * The key is built the same way as the entries: ("java.lang.Thread", "sleep") gives
     * "java.lang.Thread.sleep", which matches.
     */
    public static boolean isBlockCall(String className, String methodName) {
        return BLOCK_CALLS.contains(className + "." + methodName);
    }
}
