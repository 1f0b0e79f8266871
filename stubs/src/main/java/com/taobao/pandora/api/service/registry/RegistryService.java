package com.taobao.pandora.api.service.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): the
 * registry of services the modules export.
 */
public class RegistryService {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    public <T> RegistryService register(Class<T> type, T service) {
        services.put(type, service);
        return this;
    }

    /**
     * Null when no service of the type is registered.
     */
    public <T> ServiceReference<T> findServiceReference(Class<T> type) {
        Object service = services.get(type);
        return service == null ? null : new ServiceReference<T>(type.cast(service));
    }
}
