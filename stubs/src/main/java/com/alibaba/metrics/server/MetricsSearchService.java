package com.alibaba.metrics.server;

import com.alibaba.metrics.status.LogDescriptionManager;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): the search
 * service over the reported values, built from the memory cache, the bin files and their
 * descriptions.
 */
public final class MetricsSearchService {

    private static final MetricsSearchService INSTANCE = new MetricsSearchService();

    private volatile MetricsMemoryCache cache;

    private volatile MetricsOnDisk disk;

    private volatile LogDescriptionManager descriptions;

    private MetricsSearchService() {
    }

    public static MetricsSearchService getInstance() {
        return INSTANCE;
    }

    public void build(MetricsMemoryCache cache, MetricsOnDisk disk, LogDescriptionManager descriptions) {
        this.cache = cache;
        this.disk = disk;
        this.descriptions = descriptions;
    }
}
