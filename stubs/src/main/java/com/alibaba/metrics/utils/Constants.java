package com.alibaba.metrics.utils;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): where its
 * files go, relative to a base folder.
 */
public final class Constants {

    public static final String DEFAULT_ROOT_PATH = "logs/metrics/";

    public static final String BIN_ROOT_TAIL = "bin/";

    private Constants() {
    }
}
