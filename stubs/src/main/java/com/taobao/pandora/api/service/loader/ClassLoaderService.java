package com.taobao.pandora.api.service.loader;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): the class
 * loaders of the container.
 */
public interface ClassLoaderService {

    /**
     * The class loader of the business application.
     */
    ClassLoader getBizClassLoader();
}
