/*
 * Converts scenarios between objects and compact text, and emits Java source snippets that
 * register scenarios at runtime. getScenarioName and scenarioToString render the name with an
 * optional subName in parentheses; scenarioToString also appends an integer that packs the TTL and
 * flags, and stringToScenario reverses that packing. The toJavaCode methods build statements whose
 * form depends on ScenarioConfig.env. The blank checks treat null, empty and whitespace-only
 * strings alike.
 */
package com.alibaba.apm.scenario.utils;

import com.alibaba.apm.scenario.Env;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.alibaba.apm.scenario.rule.Scenario;

public class ScenarioUtils {

    public static final String SPLITER_OF_SCENARIO = ",";
    public static final String EMPTY_STRING = "";
    public static final String SPLITER_BETWEEN_SCENARIO_AND_VALUE = "=";

    public static final char LEFT_BRACKET = '(';
    public static final char RIGHT_BRACKET = ')';


    public ScenarioUtils() {
    }

    /**
     * Returns the empty string for a null scenario or a null name; otherwise it returns the name,
     * followed by the subName in parentheses when one is present.
     */
    public static String getScenarioName(Scenario scenario) {
        StringBuilder s = new StringBuilder(16);
        if (scenario == null || scenario.getName() == null) {
            return EMPTY_STRING;
        }

        s.append(scenario.getName());

        if (scenario.getSubName() != null) {
            s.append(LEFT_BRACKET).append(scenario.getSubName()).append(RIGHT_BRACKET);
        }
        return s.toString();
    }

    /**
     * @return 返回格式形如 trade(8)=418
     */
    public static String scenarioToString(Scenario scenario) {
        StringBuilder s = new StringBuilder(16);
        s.append(scenario.getName());
        if (scenario.getSubName() != null) {
            s.append(LEFT_BRACKET).append(scenario.getSubName()).append(RIGHT_BRACKET);
        }
        s.append(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        // Packs the TTL above bit 2 (a negative TTL is stored as 0), then stat, dump and force
        // into bits 2, 1 and 0, plus sourceDetail at bit 11; e.g. TTL 2 with stat and force goes
        // 2, shifted to 4, plus 1 is 5, shifted to 10, shifted to 20, plus 1 is 21.
        int config = scenario.getTtl();
        if (config < 0) {
            config = 0;
        }
        config <<= 1;
        if (scenario.isStat()) {
            config += 1;
        }
        config <<= 1;
        if (scenario.isDump()) {
            config += 1;
        }

        config <<= 1;
        if (scenario.isForce()) {
            config += 1;
        }
        if (scenario.isSourceDetail()) {
            config += (1 << 11);
        }
        s.append(config);
        return s.toString();
    }

    /**
     * 返回格式形如 trade(8)=500 复原成scenario对象
     */
    public static Scenario stringToScenario(String s) {
        Scenario scenario = new Scenario();
        // Needs exactly one '=' and a non-empty name; any other shape, including "trade=" whose
        // empty value is dropped by split, returns null.
        String[] str = s.split(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        if (str != null && str.length == 2 && !str[0].isEmpty()) {
            String name = str[0];
            // A name ending in ')' with '(' after its first character is split, so trade(8) gives
            // name trade and subName 8; a leading '(' or a missing ')' keeps the whole text as the
            // name.
            if (name != null && name.charAt(name.length() - 1) == RIGHT_BRACKET) {
                int index = name.indexOf(LEFT_BRACKET);
                if (index > 0) {
                    scenario.setName(name.substring(0, index));
                    scenario.setSubName(name.substring(index + 1, name.length() - 1));
                } else {
                    scenario.setName(name);
                    scenario.setSubName(null);
                }
            } else {
                scenario.setName(name);
                scenario.setSubName(null);
            }

            try {
                // Reverses the packing from scenarioToString: 21 sets force and stat but not dump,
                // and the TTL is (21 & 0x7F8) >> 3 = 2, with only eight TTL bits read; a
                // non-numeric value returns null instead of a partly filled scenario.
                int config = Integer.parseInt(str[1]);
                if ((config & 0x01) == 1) {
                    scenario.setForce(true);
                }
                if ((config & 0x02) == 2) {
                    scenario.setDump(true);
                }
                if ((config & 0x04) == 4) {
                    scenario.setStat(true);
                }
                if ((config & (1 << 11)) == (1 << 11)) {
                    scenario.setSourceDetail(true);
                }
                scenario.setTtl((config & (0xff << 3)) >> 3);
            } catch (Exception e) {
                return null;
            }


            return scenario;
        }
        return null;
    }

    /**
     * Joins the name and the TTL text with '=', so (trade, 5) gives trade=5; the two getters below
     * split that form apart at the first '='.
     */
    public static String generateTemporaryScenario(String name, String ttlString) {
        return name + SPLITER_BETWEEN_SCENARIO_AND_VALUE + ttlString;
    }

    public static String getTemporaryScenarioName(String tsn) {
        if (tsn == null) {
            return null;
        }
        // The name is everything before the first '='; null input or a string without '=' gives
        // null.
        int index = tsn.indexOf(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        if (index < 0) {
            return null;
        }
        return tsn.substring(0, index);
    }

    public static String getTemporaryScenarioTTL(String tsn) {
        // The TTL text is everything after the first '=', so trade=5=x yields 5=x; a string
        // without '=' gives null.
        int index = tsn.indexOf(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        if (index < 0) {
            return null;
        }
        return tsn.substring(index + 1);
    }


    /**
     * 通过场景名称返回字符串
     */
    public static String toJavaCodeStringByName(String scenarioName) {
        if (scenarioName == null || scenarioName.isEmpty()) {
            return EMPTY_STRING;
        }
        // Output is Java source text: under ARMS it is a ctx.addScenario call wrapped in an empty
        // if block, and otherwise it is an EagleEye.scenario call, with the name placed between
        // quotes.
        if (ScenarioConfig.env == Env.ARMS) {
            return "if(!ctx.addScenario(\"" + scenarioName + "\")){\n" + "}\n";
        }
        return "EagleEye.scenario(\"" + scenarioName + "\");\n";
    }

    /**
     * 通过场景对象返回字符串
     */
    public static String toJavaCodeString(Scenario scenario) {
        // 如果是临时场景，调用setTemporaryScenario
        if (scenario.isTemporary()) {
            // Temporary scenarios pass only the name, TTL, dump and force; subName, downward, self
            // and stat are left out.
            return "EagleEye.setTemporaryScenario(\"" + scenario.getName() +
                "\"," + scenario.getTtl() +
                "," + scenario.isDump() +
                "," + scenario.isForce() +
                ");\n";
        }
        // A scenario with a subName uses the overload that takes it as a second quoted argument;
        // the other values are printed as Java literals in the order downward, ttl, self, stat,
        // dump, force.
        if (scenario.getSubName() != null) {
            return "EagleEye.addScenario(\"" + scenario.getName() +
                "\",\"" + scenario.getSubName() +
                "\"," + scenario.isDownward() +
                "," + scenario.getTtl() +
                "," + scenario.isSelf() +
                "," + scenario.isStat() +
                "," + scenario.isDump() +
                "," + scenario.isForce() +
                ");\n";
        }
        return "EagleEye.addScenario(\"" + scenario.getName() +
            "\"," + scenario.isDownward() +
            "," + scenario.getTtl() +
            "," + scenario.isSelf() +
            "," + scenario.isStat() +
            "," + scenario.isDump() +
            "," + scenario.isForce() +
            ");\n";
    }

    /**
     * 通过带参数的对象返回字符串
     */
    public static String toJavaCodeStringWithParamAsName(String name, String subName) {
        if (ScenarioConfig.env == Env.ARMS) {
            // Under ARMS, the subName is a Java expression, optionally followed by '@' and a guard
            // condition, and text after a second '@' is dropped; e.g. name trade with subName
            // id@ok gives if(ok && !ctx.addScenario("trade",id)) followed by an empty block.
            String[] valueArray = subName.split("@", -1);
            if (valueArray != null && valueArray.length > 1) {
                return "if(" + valueArray[1] + " && !ctx.addScenario(\"" + name + "\"," + valueArray[0] + ")){\n" + "}\n";
            } else {
                return "if(!ctx.addScenario(\"" + name + "\"," + subName + ")){\n" + "}\n";
            }

        } else {
            // Outside ARMS, the subName is pasted in unquoted as the second argument, so it must
            // already be a valid Java expression.
            return "EagleEye.scenario(\"" + name + "\"," + subName + ");\n";
        }
    }


    /**
     * 基本的判断
     */
    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Null, empty and whitespace-only strings count as blank; Character.isWhitespace also treats
     * tabs and newlines as whitespace.
     */
    public static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (Character.isWhitespace(str.charAt(i)) == false) {
                return false;
            }
        }
        return true;
    }


}
