/*
 * Fans a configuration update out to each registered handler in registration order. Every instance
 * reads and writes the singleton's handler list. A handler that throws is logged and the loop
 * moves on, so one failing handler does not stop the rest from seeing the update.
 */
package com.alibaba.apm.common.config;

import com.alibaba.apm.common.log.TraceLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 属性配置服务功能
 *
 */
public class EagleEyeConfigServer implements ConfigServerInterface {
    private static final EagleEyeConfigServer SINGLETON = new EagleEyeConfigServer();

    public static EagleEyeConfigServer getInstance() {
        return SINGLETON;
    }

    private List<ConfigHandler> configHandlerList = new ArrayList<ConfigHandler>();

    @Override
    public void addConfigHandler(ConfigHandler configHandler) {
        SINGLETON.configHandlerList.add(configHandler);
    }

    @Override
    public void removeConfigHandler(ConfigHandler configHandler) {
        SINGLETON.configHandlerList.remove(configHandler);
    }

    @Override
    public void processConfig(Properties prop, boolean isGlobal) {
        for (ConfigHandler configHandler : SINGLETON.configHandlerList) {
            try {
                configHandler.processConfig(prop, isGlobal);
            } catch (Exception e) {
                // Only the handler's simple class name is logged; the exception itself is dropped.
                TraceLogger.warn("fail to process config, handler:" + configHandler.getClass().getSimpleName());
            }
        }
    }
}
