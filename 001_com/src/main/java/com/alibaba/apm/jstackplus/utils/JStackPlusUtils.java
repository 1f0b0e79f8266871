/*
 * Helpers shared by jstack-plus. They read clamped executor sizes from system properties and
 * filter services by configured sets. They also turn sampled call trees (StackTraceStat or
 * JStackPlusStack) into flat lists and encoded strings. Callers grow a tree one frame at a time
 * through processStackTraceElement. transformStatsAsList or transformStackAsList then walks the
 * tree depth first, drops light branches and gives each node an id and its parent's id.
 * convert2StackTrace or convert2StackStr packs the result into one string. Flattening consumes the
 * tree's child maps.
 */
package com.alibaba.apm.jstackplus.utils;

import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.model.JStackPlusStack;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JStackPlusUtils {





    public static int getSlowInteractionExecutorSize() {
        return getExecutorSize(3, 20, 1, "JSTACKPLUS.SLOW.EXECUTOR.SIZE");

    }

    public static int getServiceExecutorSize() {
        return getExecutorSize(2, 10, 1, "JSTACKPLUS.SERVICE.EXECUTOR.SIZE");
    }

    /**
     * Parses the named system property with defaultSize as the fallback, then clamps the result
     * into minSize..maxSize.
     */
    private static int getExecutorSize(int defaultSize, int maxSize, int minSize, String envKey) {
        int size = CommonUtil.parseIntQuietly(System.getProperty(envKey), defaultSize);
        return validate(size, maxSize, minSize);
    }

    /**
     * The upper bound is checked first. For example, validate(25, 20, 1) gives 20, validate(0, 20,
     * 1) gives 1, and validate(7, 20, 1) gives 7.
     */
    public static int validate(int val, int maxVal, int minVal) {
        if (val > maxVal) {
            return maxVal;
        }

        if (val < minVal) {
            return minVal;
        }

        return val;
    }

    public static boolean checkService(String service, int rpcType) {

        Set<String> coreSet = JStackPlusConfig.getCoreServiceSet();
        // A null or empty core set admits every service. A non-empty set admits only its members.
        boolean coreFlag = coreSet == null || coreSet.isEmpty() || coreSet.contains(service);
        boolean ignoredFlag = JStackPlusConfig.getIgnoredServiceSet() == null || !JStackPlusConfig.getIgnoredServiceSet().contains(service);
        boolean isUseful = !CommonUtil.isBlank(service);
        if (JStackPlusConfig.isUnderEagleEyeEnvironment()) {
            // Inside EagleEye a service must also start with "http" or "com.", or use rpcType 2,
            // and must not carry the listed suffix. The blank check comes first, so startsWith is
            // never called on a blank name.
            isUseful = isUseful && (service.startsWith("http") || service.startsWith("com.") || rpcType == 2) && !service.endsWith("status.taobao");
        }

        return isUseful && coreFlag && ignoredFlag;
    }

    /**
     * Does an iterative depth-first walk with an explicit stack. It pops a node, numbers it, and
     * pushes its children with that number as their parent id. The root itself is left out, and
     * its direct children get parent id -1. Ids follow pop order, so the list is in preorder and
     * every parent comes before its children.
     */
    public static List<StackTraceStat> transformStatsAsList(StackTraceStat root, int order) {
        List<StackTraceStat> result = new ArrayList<StackTraceStat>(128);
        List<StackTraceStat> stack = new ArrayList<StackTraceStat>(32);
        long baseline = calBaseline(root);

        addChildren(stack, root.children(), -1, order);
        int index = -1;
        while (!stack.isEmpty()) {
            StackTraceStat p = stack.remove(stack.size() - 1);
            // Nodes at or below one percent of the root's time are dropped along with their whole
            // subtree. With a root of 1000 the baseline is 10, so a child of 10 is cut and a child
            // of 11 is kept.
            if (p.getAllTime() > baseline) {
                result.add(p);
                p.setCurrentId(++index);
                addChildren(stack, p.children(), index, order);
                p.resetChildren();
            }
        }
        return result;
    }

    private static long calBaseline(StackTraceStat root) {
        return root.getAllTime() / 100;
    }

    /**
     * Pushes the children in an order that makes the wanted child pop first. By default it picks
     * the smallest total time each pass, so children with 5, 300 and 600 are pushed as 5, 300, 600
     * and the 600 branch is visited first. With ORDER_BY_CREATE_TIME the latest creation time goes
     * in first, so the earliest-created child pops first. On ties the child met first in iteration
     * is picked.
     */
    public static void addChildren(List<StackTraceStat> stack, Map<String, StackTraceStat> children, int index, int order) {

        if (stack == null || children == null) {
            return;
        }

        Collection<StackTraceStat> statCollection = children.values();

        // Each pass removes the picked child through values(), which removes it from the map
        // itself, so the children map is empty afterwards.
        while (!statCollection.isEmpty()) {
            // A fresh iterator is taken on each pass because removing the child has changed the
            // collection under the old one.
            Iterator<StackTraceStat> iterator = statCollection.iterator();
            StackTraceStat selectedStat = iterator.next();

            while (iterator.hasNext()) {
                StackTraceStat tmpStat = iterator.next();
                switch (order) {
                    case JStackPlusConstant.ORDER_BY_CREATE_TIME:
                        if (selectedStat.getCreateTime() < tmpStat.getCreateTime()) {
                            selectedStat = tmpStat;
                        }
                        break;
                    default: //ORDER_BY_ALL_TIME
                        if (selectedStat.getAllTime() > tmpStat.getAllTime()) {
                            selectedStat = tmpStat;
                        }
                        break;
                }
            }

            selectedStat.setParentId(index);
            stack.add(selectedStat);
            statCollection.remove(selectedStat);
        }
    }


    /**
     * Finds or creates the child for this frame under parent and charges one sample to it, then
     * returns that child. Callers can therefore pass each deeper frame of a stack against the node
     * returned for the previous one.
     */
    public static StackTraceStat processStackTraceElement(StackTraceStat parent, StackTraceElement stackTraceElement, Thread.State threadState, int intervalMillis, long createTime) {
        StackTraceStat child = parent.addOrCreateChild(intervalMillis, createTime, stackTraceElement);
        increaseTime(child, threadState);
        return child;
    }

    public static void increaseTime(StackTraceStat stat, Thread.State threadState) {
        if (stat == null || threadState == null) {
            return;
        }

        // RUNNABLE and BLOCKED each have their own counter. WAITING, TIMED_WAITING and every other
        // state go to the "other" counter.
        if (threadState == Thread.State.RUNNABLE) {
            stat.increaseRunnableTime();
        } else if (threadState == Thread.State.BLOCKED) {
            stat.increaseBlockedTime();
        } else {
            stat.increaseOtherTime();
        }
    }



    /**
     * Returns the mapped value when the key is present, and defaultVal when the key is absent or
     * the map is null.
     */
    public static long getDefault(Map<Long, Long> map, Long key, long defaultVal) {

        if (map == null) {
            return defaultVal;
        }

        if (map.containsKey(key)) {
            return map.get(key);
        }

        return defaultVal;
    }



    /**
     * Encodes each node as "class,method,line,allTime,parentId,currentId" and joins the nodes with
     * ';'. Two nodes come out as, for example, "A,run,10,50,-1,0;B,call,20,30,0,1". A null or
     * empty list gives "".
     */
    public static String convert2StackTrace(List<StackTraceStat> stackTraceStatList) {

        if (stackTraceStatList == null || stackTraceStatList.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder(256);

        for (StackTraceStat stat : stackTraceStatList) {
            sb.append(stat.getClassName()).append(",");
            sb.append(stat.getMethodName()).append(",");
            sb.append(stat.getLineNumber()).append(",");
            sb.append(stat.getAllTime()).append(",");
            sb.append(stat.getParentId()).append(",");
            sb.append(stat.getCurrentId()).append(";");
        }

        if (sb.length() > 0) {
            // Removes the separator left after the last record.
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }



    /**
     * Works like the StackTraceStat version, except that the time increase here does not depend on
     * a thread state.
     */
    public static JStackPlusStack processStackTraceElement(JStackPlusStack parent, StackTraceElement stackTraceElement, long createTime, int intervalMillis) {
        JStackPlusStack child = parent.addOrCreateChild(stackTraceElement, createTime, intervalMillis);
        child.increaseTime();
        return child;
    }

    /**
     * Walks the tree the same way as transformStatsAsList, but keeps nodes by total time. It uses
     * the same one-percent baseline of the root, the same preorder ids and the same parent id of
     * -1 for the root's children.
     */
    public static List<JStackPlusStack> transformStackAsList(JStackPlusStack root, int order) {

        List<JStackPlusStack> result = new ArrayList<JStackPlusStack>(128);
        List<JStackPlusStack> stack = new ArrayList<JStackPlusStack>(32);
        long baseline = calBaseline(root);

        iterateChildren(stack, root.getChildren(), -1, order);
        int index = -1;
        while (!stack.isEmpty()) {
            JStackPlusStack p = stack.remove(stack.size() - 1);
            if (p.getTotalTime() > baseline) {
                result.add(p);
                p.setCurrentId(++index);
                iterateChildren(stack, p.getChildren(), index, order);
                p.resetChildren();
            }
        }
        return result;
    }

    private static long calBaseline(JStackPlusStack root) {
        return root.getTotalTime() / 100;
    }

    /**
     * Uses the same selection order as addChildren, comparing total time or creation time, and
     * likewise empties the children map it is given.
     */
    public static void iterateChildren(List<JStackPlusStack> stack, Map<String, JStackPlusStack> children, int index, int order) {

        if (stack == null || children == null) {
            return;
        }

        Collection<JStackPlusStack> stackCollection = children.values();

        while (!stackCollection.isEmpty()) {
            Iterator<JStackPlusStack> iterator = stackCollection.iterator();
            JStackPlusStack selectedStack = iterator.next();

            while (iterator.hasNext()) {
                JStackPlusStack tmpStack = iterator.next();
                switch (order) {
                    case JStackPlusConstant.ORDER_BY_CREATE_TIME:
                        if (selectedStack.getCreateTime() < tmpStack.getCreateTime()) {
                            selectedStack = tmpStack;
                        }
                        break;
                    default: //ORDER_BY_ALL_TIME
                        if (selectedStack.getTotalTime() > tmpStack.getTotalTime()) {
                            selectedStack = tmpStack;
                        }
                        break;
                }
            }

            selectedStack.setParentId(index);
            stack.add(selectedStack);
            stackCollection.remove(selectedStack);
        }
    }

    /**
     * Encodes each node as "class,method,line,snapshotCount,totalTime,parentId,currentId",
     * separated by ';'. A null list gives "". An empty list also gives "", because nothing is
     * appended and the length check skips the trim.
     */
    public static String convert2StackStr(List<JStackPlusStack> stackList) {

        if (stackList == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(4096);
        for (JStackPlusStack stack : stackList) {
            sb.append(stack.getClassName()).append(",");
            sb.append(stack.getMethodName()).append(",");
            sb.append(stack.getLineNumber()).append(",");
            sb.append(stack.getSnapshotCount()).append(",");
            sb.append(stack.getTotalTime()).append(",");
            sb.append(stack.getParentId()).append(",");
            sb.append(stack.getCurrentId()).append(";");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }



    /**
     * Treats a missing recorder or a recorder without a trace id as a finished request.
     */
    public static boolean isRequestFinished(JStackPlusRecorder recorder) {
        return recorder == null || recorder.getTraceId() == null;
    }
}
