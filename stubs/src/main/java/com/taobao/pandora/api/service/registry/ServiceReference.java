package com.taobao.pandora.api.service.registry;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): a reference
 * to a registered service.
 */
public class ServiceReference<T> {

    private final T service;

    public ServiceReference(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
