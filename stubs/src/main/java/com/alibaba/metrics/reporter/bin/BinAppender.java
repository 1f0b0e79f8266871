package com.alibaba.metrics.reporter.bin;

import com.alibaba.metrics.common.MetricObject;
import com.alibaba.metrics.common.config.MetricsCollectPeriodConfig;
import com.alibaba.metrics.server.MetricsMemoryCache;
import com.alibaba.metrics.status.LogDescriptionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): keeps
 * reported values, one record a line, in a file per day under ~/binPath, and in the memory cache;
 * it tells the description manager of each metric it sees.
 */
public class BinAppender {

    private final File dir;

    private final LogDescriptionManager descriptions;

    private final MetricsMemoryCache cache;

    private OutputStream out;

    private String day;

    public BinAppender(long startTime, String binPath, MetricsCollectPeriodConfig periodConfig,
                       LogDescriptionManager descriptions, MetricsMemoryCache cache, int archiveHold, int currentHold) {
        this.dir = new File(System.getProperty("user.home"), binPath);
        this.descriptions = descriptions;
        this.cache = cache;
    }

    public void init() {
        dir.mkdirs();
    }

    public synchronized void append(MetricObject metric, byte[] record) {
        cache.add(metric);
        descriptions.describe(metric);
        try {
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date(metric.getTimestamp()));
            if (!today.equals(day)) {
                close();
                out = new FileOutputStream(new File(dir, today + ".bin"), true);
                day = today;
            }
            out.write(record);
            out.write('\n');
            out.flush();
        } catch (IOException e) {
            // the record stays in the memory cache only
        }
    }

    public synchronized void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // closing anyway
            }
            out = null;
            day = null;
        }
    }
}
