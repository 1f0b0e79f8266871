/*
 * Exposes runtime switches for the metrics reporters as Pandolet service operations, registered
 * under the name MetricsControl. Each operation fetches the bin or file reporter from StatMetrics
 * and returns false when that reporter is null. Otherwise it applies the change and returns true.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.common.CollectLevel;
import com.alibaba.metrics.reporter.bin.StructMetricManagerReporter;
import com.alibaba.metrics.reporter.file.FileMetricManagerReporter;
import com.taobao.pandora.pandolet.annotation.Parameter;
import com.taobao.pandora.pandolet.annotation.Service;
import com.taobao.pandora.pandolet.domain.PandoletSupport;

import java.util.concurrent.TimeUnit;

public class MetricsControlPandolet extends PandoletSupport {

    @Override
    public String getName() {
        return "MetricsControl";
    }

    /**
     * Acts on the bin reporter's write-to-file flag, not on the file reporter.
     */
    @Service
    public boolean setEnableMetricsFileReporter(@Parameter(name="enable") boolean enable) {
        StructMetricManagerReporter binReporter = StatMetrics.getBinReporter();

        if (binReporter == null) {
            return false;
        }

        binReporter.setWriteMetricToFile(enable);

        return true;
    }

    @Service
    public boolean setEnableBinReporter(@Parameter(name="enable") boolean enable) {
        StructMetricManagerReporter binReporter = StatMetrics.getBinReporter();

        if (binReporter == null) {
            return false;
        }

        // true resumes the bin reporter and false suspends it.
        if (enable) {
            binReporter.resumption();
        } else {
            binReporter.suspension();
        }

        return true;
    }

    /**
     * The interval is read as seconds: 30 makes the file reporter report every 30 seconds.
     */
    @Service
    public boolean rescheduleFileReporter(@Parameter(name="interval") int interval) {
        FileMetricManagerReporter fileReporter = StatMetrics.getFileReporter();

        if (fileReporter == null) {
            return false;
        }

        fileReporter.reschedule(interval, TimeUnit.SECONDS);

        return true;
    }

    @Service
    public boolean rescheduleBinReporter(@Parameter(name="interval") int interval) {
        StructMetricManagerReporter binReporter = StatMetrics.getBinReporter();

        if (binReporter == null) {
            return false;
        }

        binReporter.reschedule(interval, TimeUnit.SECONDS);

        return true;
    }

    /**
     * The level must be the exact, case-sensitive name of a CollectLevel constant. An unknown name
     * is caught and returns false, but a null level makes valueOf throw NullPointerException,
     * which is not caught.
     */
    @Service
    public boolean setCollectLevel(@Parameter(name="level") String level) {
        FileMetricManagerReporter fileReporter = StatMetrics.getFileReporter();

        if (fileReporter == null) {
            return false;
        }

        try {
            CollectLevel collectLevel = CollectLevel.valueOf(level);
            fileReporter.setCollectLevel(collectLevel);
        } catch (IllegalArgumentException t) {
            return false;
        }

        return true;
    }

    /**
     * Sets the bin reporter's advanced-metrics flag.
     */
    @Service
    public boolean setAdvancedMetricsReport(@Parameter(name="enable") boolean enable) {
        StructMetricManagerReporter binReporter = StatMetrics.getBinReporter();

        if (binReporter == null) {
            return false;
        }

        binReporter.setAdvancedMetricsReport(enable);

        return true;
    }

}
