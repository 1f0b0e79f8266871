package com.alibaba.apm.scenario;

import com.alibaba.apm.scenario.listener.ScenarioSpanListener;
import com.alibaba.apm.scenario.logger.Logger;
import com.alibaba.apm.scenario.rule.EagleEyeInterceptor;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The scenario settings. The rule config is a JSON array of EagleEyeInterceptor beans; the app's
 * rules and the global rules are kept apart, and both are in force.
 */
public final class ScenarioConfig {

    public static volatile Env env = Env.EAGLEEYE;

    public static volatile boolean dynamicallyEnhance = false;

    public static volatile String logchainSwitcher;

    private static volatile boolean logChainEnabled = false;

    private static volatile String logChainConfig;

    private static volatile List<EagleEyeInterceptor> appRules = Collections.emptyList();

    private static volatile List<EagleEyeInterceptor> globalRules = Collections.emptyList();

    private static final ObjectMapper RULE_READER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private ScenarioConfig() {
    }

    /**
     * Takes the rule config pushed with the app or global config under "scenario.rule.config".
     */
    public static void updateConfig(Properties prop, boolean isGlobal) {
        String ruleConfig = prop.getProperty(ScenarioSpanListener.SCENARIO_RULE_CONFIG_KEY);
        if (ruleConfig != null) {
            updateRuleConfig(ruleConfig, isGlobal, null, false);
        }
    }

    /**
     * Replaces the app or the global rules. A blank config clears them; a null one (no rule config
     * in the push) or one that does not parse leaves them as they were. localIp names this host in
     * the log; shouldSleep matters to an engine that re-instruments classes, which this one does
     * not do.
     */
    public static synchronized void updateRuleConfig(String config, boolean isGlobal, String localIp, boolean shouldSleep) {
        if (config == null) {
            return;
        }
        List<EagleEyeInterceptor> rules;
        try {
            rules = config.trim().isEmpty() ? new ArrayList<EagleEyeInterceptor>()
                    : RULE_READER.readValue(config, new TypeReference<List<EagleEyeInterceptor>>() {
                    });
        } catch (Exception e) {
            Logger.error("Fail to parse " + (isGlobal ? "global" : "app") + " rule config: " + config, e);
            return;
        }
        if (isGlobal) {
            globalRules = rules;
        } else {
            appRules = rules;
        }
        List<EagleEyeInterceptor> all = new ArrayList<EagleEyeInterceptor>(globalRules);
        all.addAll(appRules);
        EagleEyeInterceptorHandler.update(all);
        Logger.info("Updated " + rules.size() + (isGlobal ? " global" : " app") + " scenario rules"
                + (localIp == null ? "" : " on " + localIp));
    }

    public static void updateLogChainConfig(String config, String localIp) {
        logChainConfig = config;
        Logger.info("Updated log chain config" + (localIp == null ? "" : " on " + localIp) + ": " + config);
    }

    /**
     * The log chain is on when logchainSwitcher says "true".
     */
    public static void initLogChainSwitcher() {
        logChainEnabled = Boolean.parseBoolean(logchainSwitcher == null ? null : logchainSwitcher.trim());
        Logger.info("Log chain switcher: " + logChainEnabled);
    }
}
