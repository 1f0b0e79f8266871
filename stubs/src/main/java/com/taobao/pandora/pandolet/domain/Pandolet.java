package com.taobao.pandora.pandolet.domain;

import java.util.Map;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): a set of
 * control services of a module, callable by name.
 */
public interface Pandolet {

    String getName();

    /**
     * Metric name -> the service whose answer is the metric's value.
     */
    Map<String, String> getMetricMethods();

    PandoletResponse execute(PandoletRequest request);
}
