package com.taobao.pandora.pandolet.builder;

import com.taobao.pandora.pandolet.domain.PandoletResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): builds a
 * pandolet response.
 */
public class ResponseBuilder {

    private int statusCode = 200;

    private String status = "";

    private final Map<String, Object> entities = new LinkedHashMap<String, Object>();

    public ResponseBuilder status(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public ResponseBuilder status(String status) {
        this.status = status;
        return this;
    }

    /**
     * The entity of that name; its value follows.
     */
    public Entity name(String name) {
        return new Entity(name);
    }

    public PandoletResponse build() {
        return new PandoletResponse(statusCode, status, entities);
    }

    public final class Entity {

        private final String name;

        private Entity(String name) {
            this.name = name;
        }

        public ResponseBuilder stringValue(String value) {
            entities.put(name, value);
            return ResponseBuilder.this;
        }

        public ResponseBuilder value(Object value) {
            entities.put(name, value);
            return ResponseBuilder.this;
        }
    }
}
