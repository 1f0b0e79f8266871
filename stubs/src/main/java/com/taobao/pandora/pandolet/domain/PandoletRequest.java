package com.taobao.pandora.pandolet.domain;

import java.util.Map;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): a call of a
 * pandolet service by name, with string parameters.
 */
public class PandoletRequest {

    private final String method;

    private final Map<String, String> parameters;

    public PandoletRequest(String method, Map<String, String> parameters) {
        this.method = method;
        this.parameters = parameters;
    }

    public String getMethod() {
        return method;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }
}
