/*
 * Turns one dump of all live threads into a list of JStackPlusGlobalSnapshot groups, folding
 * together threads that share a name group, a state and, optionally, a stack. CPU time is reported
 * as a delta: lastCpuTimes holds each thread's cumulative CPU time from the previous call and is
 * replaced as a whole at the end. Calls must therefore run one at a time, which the synchronized
 * method ensures. A thread with no earlier entry is charged its full CPU time when getDefault
 * yields 0. After each fetch, the observers are told how many ms it took under the global-snapshot
 * type.
 */
package com.alibaba.apm.jstackplus.core.stat;

import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusGlobalSnapshot;
import com.alibaba.apm.jstackplus.observable.JStackPlusObservable;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.utils.CommonUtil;
import com.alibaba.apm.utils.EagleEyeCoreUtil;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the live threads by name group, state and, when asked and the stack recorder is on,
 * their top frames; each group with its count and the CPU time its threads used since the last
 * snapshot.
 */
public final class JStackPlusGlobalSnapshotHandler {

    private static final JStackPlusGlobalSnapshotHandler INSTANCE = new JStackPlusGlobalSnapshotHandler();

    private static final int STACK_DEPTH = 10;

    private final ThreadMXBean threadMXBean = EagleEyeCoreUtil.getThreadMXBean();

    /**
     * Maps thread id to cumulative CPU ns as of the previous fetch. Threads that have ended since
     * then drop out when the map is replaced.
     */
    private Map<Long, Long> lastCpuTimes = new HashMap<Long, Long>();

    private JStackPlusGlobalSnapshotHandler() {
    }

    public static JStackPlusGlobalSnapshotHandler getInstance() {
        return INSTANCE;
    }

    public synchronized List<JStackPlusGlobalSnapshot> fetchGlobalSnapshotList(boolean fetchStack) {
        long start = System.currentTimeMillis();
        boolean withStack = fetchStack && JStackPlusConfig.isEnableThreadStackRecorder();
        ThreadInfo[] threads = threadMXBean.dumpAllThreads(false, false);
        Map<String, JStackPlusGlobalSnapshot> groups = new LinkedHashMap<String, JStackPlusGlobalSnapshot>();
        Map<Long, Long> cpuTimes = new HashMap<Long, Long>();
        for (ThreadInfo thread : threads) {
            if (thread == null) {
                continue;
            }
            String nameGroup = CommonUtil.convert2ThreadNameGroup(thread.getThreadName());
            String state = thread.getThreadState().name();
            String stack = withStack ? stackOf(thread.getStackTrace()) : "";
            // The newline-joined key makes equal name group, state and stack share one group; the
            // LinkedHashMap keeps groups in first-seen order. Example: two RUNNABLE threads whose
            // names convert to the same group, with withStack false, share the key
            // "group\nRUNNABLE\n" and give one snapshot with count 2.
            JStackPlusGlobalSnapshot group = groups.computeIfAbsent(nameGroup + '\n' + state + '\n' + stack,
                    k -> new JStackPlusGlobalSnapshot(nameGroup, state, stack));
            // getThreadCpuTime gives -1 when the thread is gone or CPU timing is off, so it is
            // clamped to 0. The delta is clamped as well. Example: previous 5,000,000 ns and now
            // 7,000,000 ns adds 2,000,000; a lower current value adds 0.
            long cpuTime = Math.max(0, threadMXBean.getThreadCpuTime(thread.getThreadId()));
            cpuTimes.put(thread.getThreadId(), cpuTime);
            group.add(Math.max(0, cpuTime - JStackPlusUtils.getDefault(lastCpuTimes, thread.getThreadId(), 0)));
        }
        lastCpuTimes = cpuTimes;
        JStackPlusObservable.getSingleton().notifyObservers(JStackPlusConstant.GLOBAL_SINGLE_SNAPSHOT_TYPE_INDEX,
                System.currentTimeMillis() - start);
        return new ArrayList<JStackPlusGlobalSnapshot>(groups.values());
    }

    /**
     * class.method:line of the top frames, joined by ';'.
     */
    private static String stackOf(StackTraceElement[] frames) {
        // Only the top STACK_DEPTH (10) frames are kept, and an empty frame array yields "".
        StringBuilder sb = new StringBuilder(256);
        for (int i = 0; i < frames.length && i < STACK_DEPTH; i++) {
            if (i > 0) {
                sb.append(';');
            }
            sb.append(frames[i].getClassName()).append('.').append(frames[i].getMethodName()).append(':').append(frames[i].getLineNumber());
        }
        return sb.toString();
    }
}
