package com.taobao.pandora.api.service;

import com.taobao.pandora.api.domain.Module;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): the
 * container services, by type, and the deployed modules a plug-in sees.
 */
public class Context {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    private final List<Module> modules = new ArrayList<Module>();

    public <T> Context addService(Class<T> type, T service) {
        services.put(type, service);
        return this;
    }

    public Context addModule(Module module) {
        modules.add(module);
        return this;
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public Iterable<Module> getModules() {
        return modules;
    }
}
