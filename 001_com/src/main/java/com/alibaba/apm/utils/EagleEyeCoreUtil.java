package com.alibaba.apm.utils;

import com.taobao.eagleeye.EagleEyeCoreUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public final class EagleEyeCoreUtil {

    private EagleEyeCoreUtil() {
    }

    public static String getLocalAddress() {
        return EagleEyeCoreUtils.getLocalAddress();
    }

    /**
     * The thread bean, with thread CPU time measuring switched on where the JVM supports it.
     */
    public static ThreadMXBean getThreadMXBean() {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        if (bean.isThreadCpuTimeSupported() && !bean.isThreadCpuTimeEnabled()) {
            bean.setThreadCpuTimeEnabled(true);
        }
        return bean;
    }
}
