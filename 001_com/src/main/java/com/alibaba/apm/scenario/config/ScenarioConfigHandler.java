/*
 * Applies pushed agent configuration to the scenario rules by reading the
 * profiler.scenario.ruleConfig property and passing it, with the global flag, to
 * ScenarioConfig.updateRuleConfig.
 */
package com.alibaba.apm.scenario.config;

import com.alibaba.apm.common.config.ConfigHandler;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.alibaba.apm.scenario.logger.Logger;

import java.util.Properties;

public class ScenarioConfigHandler implements ConfigHandler {

    private static final ScenarioConfigHandler INSTANCE = new ScenarioConfigHandler();
    public static final String SCENARIO_RULE_CONFIG_KEY = "profiler.scenario.ruleConfig";

    public static ScenarioConfigHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so overlapping config pushes update the rules one at a time; an absent property
     * passes null on, and any Throwable is logged and swallowed so the caller is not interrupted.
     */
    @Override
    public synchronized void processConfig(Properties prop, boolean isGlobal) {
        try {
            Logger.info("Begin to parse scenario config.");
            String rulesConfig = prop.getProperty(SCENARIO_RULE_CONFIG_KEY);
            Logger.info("RuleConfig:" + rulesConfig);
            ScenarioConfig.updateRuleConfig(rulesConfig, isGlobal, null, true);

        } catch (Throwable e) {
            Logger.error("Fail to parse scenario config.", e);
        }
    }
}
