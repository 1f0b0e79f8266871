/*
 * One shared dispatcher hands each pushed config to every registered handler, in the order they
 * were registered. A handler that throws is logged and skipped, and the rest still run.
 */
package com.alibaba.apm.common.config;

import com.alibaba.apm.common.log.TraceLogger;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The config service of the ARMS environment, apart from EagleEye's.
 */
public class ArmsConfigServer implements ConfigServerInterface {

    private static final ArmsConfigServer INSTANCE = new ArmsConfigServer();

    /**
     * A copy-on-write list lets handlers be added or removed while processConfig is running; a
     * dispatch already under way goes through the list as it was when it began.
     */
    private final List<ConfigHandler> handlers = new CopyOnWriteArrayList<ConfigHandler>();

    private ArmsConfigServer() {
    }

    public static ArmsConfigServer getInstance() {
        return INSTANCE;
    }

    @Override
    public void addConfigHandler(ConfigHandler configHandler) {
        handlers.add(configHandler);
    }

    @Override
    public void removeConfigHandler(ConfigHandler configHandler) {
        handlers.remove(configHandler);
    }

    @Override
    public void processConfig(Properties prop, boolean isGlobal) {
        for (ConfigHandler handler : handlers) {
            try {
                handler.processConfig(prop, isGlobal);
            } catch (Exception e) {
                TraceLogger.warn("fail to process ARMS config, handler:" + handler.getClass().getSimpleName(), e);
            }
        }
    }
}
