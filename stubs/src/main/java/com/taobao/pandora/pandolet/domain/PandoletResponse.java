package com.taobao.pandora.pandolet.domain;

import java.util.Map;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): the answer
 * of a pandolet: a status code, a status text and named entities.
 */
public class PandoletResponse {

    private final int statusCode;

    private final String status;

    private final Map<String, Object> entities;

    public PandoletResponse(int statusCode, String status, Map<String, Object> entities) {
        this.statusCode = statusCode;
        this.status = status;
        this.entities = entities;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Object getResponseEntity(String name) {
        return entities.get(name);
    }

    public Map<String, Object> getEntities() {
        return entities;
    }

    @Override
    public String toString() {
        return statusCode + " " + status + " " + entities;
    }
}
