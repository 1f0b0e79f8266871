/*
 * Registers config handlers and dispatches a config to them, with a flag telling whether the
 * config is global.
 */
package com.alibaba.apm.common.config;

import java.util.Properties;

public interface ConfigServerInterface {

    void addConfigHandler(ConfigHandler configHandler);

    void removeConfigHandler(ConfigHandler configHandler);

    void processConfig(Properties prop, boolean isGlobal);
}
