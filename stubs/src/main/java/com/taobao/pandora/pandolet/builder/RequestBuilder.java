package com.taobao.pandora.pandolet.builder;

import com.taobao.pandora.pandolet.domain.PandoletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): builds a
 * pandolet request.
 */
public class RequestBuilder {

    private String method;

    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public RequestBuilder call(String method) {
        this.method = method;
        return this;
    }

    public RequestBuilder param(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    public PandoletRequest build() {
        return new PandoletRequest(method, parameters);
    }
}
