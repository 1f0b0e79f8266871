package com.alibaba.apm.common.config;

import java.util.Properties;

/**
 * Takes the settings it knows from a pushed config.
 */
public interface ConfigHandler {

    void processConfig(Properties prop, boolean isGlobal);
}
