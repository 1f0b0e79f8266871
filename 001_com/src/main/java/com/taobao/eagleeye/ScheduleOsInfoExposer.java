/*
 * Scheduled task that logs, each minute, operating-system figures in two rows, "stat" and "fd".
 * Two static flags, computed once when the class loads, decide whether the extended values are
 * read by reflection or written as zeros. Because the zero rows have the same number of columns,
 * the output layout does not depend on the JVM.
 */
package com.taobao.eagleeye;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * OperatingSystem指标采集器，采样间隔：1分钟
 */
class ScheduleOsInfoExposer implements ScheduleTask {

    private static final StatLogger statLogger = EagleEye.statLoggerBuilder("eagleeye-jvm")
            .maxFileSizeMB(10).maxBackupIndex(1).buildSingleton();

    /**
     * Both checks run once, at class initialization, and are not repeated.
     */
    private final static boolean isSunOsBean = checkIsSunOsMBean();

    private final static boolean isUnixSunOsBean = checkIsUnixSunOsBean();

    @Override
    public void run() throws Exception {
        try {

            final OperatingSystemMXBean osMXBean = ManagementFactory.getOperatingSystemMXBean();
            // Load average is scaled by 1000 and truncated, so 1.25 becomes 1250. An unavailable
            // average, which the bean reports as negative, also comes out negative.
            if (isSunOsBean) {
                statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "os", "stat").arraySet(
                        osMXBean.getAvailableProcessors(), (long) (osMXBean.getSystemLoadAverage() * 1000D),
                        getLong(osMXBean, "getTotalPhysicalMemorySize"), getLong(osMXBean, "getTotalSwapSpaceSize"),
                        getLong(osMXBean, "getFreePhysicalMemorySize"), getLong(osMXBean, "getFreeSwapSpaceSize"),
                        getLong(osMXBean, "getCommittedVirtualMemorySize"), getLong(osMXBean, "getProcessCpuTime"));
            } else if (osMXBean != null) {
                // Without the extended bean, the six memory and CPU columns are written as 0L so
                // the row keeps eight columns.
                statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "os", "stat").arraySet(
                        osMXBean.getAvailableProcessors(), (long) (osMXBean.getSystemLoadAverage() * 1000D), 0L, 0L, 0L, 0L, 0L, 0L);
            }

            if (isUnixSunOsBean) {
                statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "os", "fd").arraySet(
                        getLong(osMXBean, "getOpenFileDescriptorCount"), getLong(osMXBean, "getMaxFileDescriptorCount"));
            } else if (osMXBean != null) {
                // Without a Unix bean, both descriptor columns are written as 0L.
                statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "os", "fd").arraySet(0L, 0L);
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Calls a public no-argument getter by name through reflection. A missing method, a failed
     * call, or a result that is not a Long all return 0.
     */
    private static long getLong(OperatingSystemMXBean operatingSystem, String methodName) {
        try {
            final Method method = operatingSystem.getClass().getMethod(methodName, (Class<?>[]) null);
            method.setAccessible(true);
            return (Long) method.invoke(operatingSystem, (Object[]) null);
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * True only when the bean class is one of the two named com.sun.management classes and
     * reflection returns a positive total physical memory.
     */
    private static boolean checkIsSunOsMBean() {
        try {
            final OperatingSystemMXBean operatingSystem = ManagementFactory.getOperatingSystemMXBean();
            final String className = operatingSystem.getClass().getName();
            if (!"com.sun.management.OperatingSystem".equals(className) &&
                    !"com.sun.management.UnixOperatingSystem".equals(className)) {
                return false;
            }

            return getLong(operatingSystem, "getTotalPhysicalMemorySize") > 0;
        } catch (final Throwable e) {
            return false;
        }
    }

    /**
     * True only for the Unix bean class when the open-descriptor getter returns 0 or more.
     */
    private static boolean checkIsUnixSunOsBean() {
        try {
            final OperatingSystemMXBean operatingSystem = ManagementFactory.getOperatingSystemMXBean();
            final String className = operatingSystem.getClass().getName();
            if (!"com.sun.management.UnixOperatingSystem".equals(className)) {
                return false;
            }

            return getLong(operatingSystem, "getOpenFileDescriptorCount") >= 0;
        } catch (final Throwable e) {
            return false;
        }
    }

    @Override
    public long getIntervalMillis() {
        return TimeUnit.MINUTES.toMillis(1);
    }
}
