package com.taobao.pandora.api.domain;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): a deployed
 * plug-in module.
 */
public class Module {

    private final String name;

    public Module(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
