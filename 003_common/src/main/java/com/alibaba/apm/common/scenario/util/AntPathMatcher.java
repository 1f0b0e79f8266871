/*
 * Turns each Ant-style pattern into a regular expression with named groups. The compiled form is
 * cached by pattern text in a static map that all instances share. match tests the whole path
 * against it, and extractUriTemplateVariables reads the groups back under the variable names.
 */
package com.alibaba.apm.common.scenario.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ant-style path patterns: '?' one character, '*' any characters within a segment, '**' any
 * number of segments, {name} one segment captured as a variable, {name:regex} captured where the
 * regex matches. E.g. /order/{id}/** matches /order/42 and /order/42/items/1 with id=42.
 */
public class AntPathMatcher implements PathMatcher {

    private static final Map<String, CompiledPattern> CACHE = new ConcurrentHashMap<String, CompiledPattern>();

    @Override
    public boolean match(String pattern, String path) {
        // A null pattern or path never matches; matches() needs the whole path to fit, not just a
        // prefix.
        return pattern != null && path != null && compile(pattern).regex.matcher(path).matches();
    }

    /**
     * The variables of pattern in path; empty when path does not match.
     */
    @Override
    public Map<String, String> extractUriTemplateVariables(String pattern, String path) {
        if (pattern == null || path == null) {
            return Collections.emptyMap();
        }
        CompiledPattern compiled = compile(pattern);
        Matcher matcher = compiled.regex.matcher(path);
        if (!matcher.matches()) {
            return Collections.emptyMap();
        }
        Map<String, String> variables = new LinkedHashMap<String, String>();
        for (int i = 0; i < compiled.names.size(); i++) {
            // Group vi holds the variable at index i of names; if a name appears twice, the later
            // capture overwrites the earlier one in the map.
            variables.put(compiled.names.get(i), matcher.group("v" + i));
        }
        return variables;
    }

    private static CompiledPattern compile(String pattern) {
        CompiledPattern compiled = CACHE.get(pattern);
        if (compiled == null) {
            // Two threads compiling the same pattern at once each build one, and the later put
            // wins; the two are equivalent, so only work is repeated.
            compiled = new CompiledPattern(pattern);
            CACHE.put(pattern, compiled);
        }
        return compiled;
    }

    private static final class CompiledPattern {

        final List<String> names = new ArrayList<String>();

        final Pattern regex;

        CompiledPattern(String pattern) {
            StringBuilder re = new StringBuilder();
            int i = 0;
            while (i < pattern.length()) {
                char c = pattern.charAt(i);
                if (pattern.startsWith("/**", i) && (i + 3 == pattern.length() || pattern.charAt(i + 3) == '/')) {
                    re.append("(?:/.*)?");
                    i += 3;
                } else if (pattern.startsWith("**", i)) {
                    re.append(".*");
                    i += 2;
                } else if (c == '*') {
                    re.append("[^/]*");
                    i++;
                } else if (c == '?') {
                    re.append("[^/]");
                    i++;
                } else if (c == '{') {
                    // Nested braces are counted, so "{code:[a-z]{2}}" ends at its last '}' and the
                    // quantifier stays inside the variable's regex.
                    int end = closingBrace(pattern, i);
                    String variable = pattern.substring(i + 1, end);
                    int colon = variable.indexOf(':');
                    // "{id:\d+}" gives name "id" and group (?<v0>\d+); a plain "{id}" needs one or
                    // more characters other than '/', so an empty segment does not match.
                    names.add(colon < 0 ? variable : variable.substring(0, colon));
                    re.append("(?<v").append(names.size() - 1).append('>')
                            .append(colon < 0 ? "[^/]+" : variable.substring(colon + 1)).append(')');
                    i = end + 1;
                } else {
                    // Each other character is quoted on its own, so '.' or '+' matches only
                    // itself.
                    re.append(Pattern.quote(String.valueOf(c)));
                    i++;
                }
            }
            this.regex = Pattern.compile(re.toString());
        }

        private static int closingBrace(String pattern, int open) {
            int depth = 0;
            for (int i = open; i < pattern.length(); i++) {
                if (pattern.charAt(i) == '{') {
                    depth++;
                } else if (pattern.charAt(i) == '}' && --depth == 0) {
                    return i;
                }
            }
            // Nothing is cached when this throws, so every later call with this pattern throws
            // again.
            throw new IllegalArgumentException("unclosed '{' in path pattern " + pattern);
        }
    }
}
