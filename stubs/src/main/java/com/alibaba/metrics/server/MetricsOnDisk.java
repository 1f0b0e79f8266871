package com.alibaba.metrics.server;

import java.io.File;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): the
 * folder (under the home folder) where the bin files are kept.
 */
public class MetricsOnDisk {

    private final File dir;

    public MetricsOnDisk(String binPath) {
        this.dir = new File(System.getProperty("user.home"), binPath);
    }
}
