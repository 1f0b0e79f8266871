/*
 * Maps each target environment to its base URL and picks one from the TAO_AGENT_ENVIRONMENT
 * variable.
 */
package com.taobao.agent.light.sdk.common;

import lombok.Getter;

@Getter
public enum Environment {

    PRODUCTION("https://open-agent-runtime.taobao.com"),
    PRE("https://pre-open-agent-runtime.taobao.com");

    private final String baseUrl;

    Environment(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static Environment fromEnvironment() {
        String env = System.getenv("TAO_AGENT_ENVIRONMENT");
        // The check trims and ignores case, so " pre " selects PRE; an unset variable or any other
        // value, such as "staging", falls to PRODUCTION.
        if (env != null && "PRE".equalsIgnoreCase(env.trim())) {
            return PRE;
        }
        return PRODUCTION;
    }
}
