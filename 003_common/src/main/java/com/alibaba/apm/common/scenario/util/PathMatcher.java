/*
 * Matches a path to a pattern and extracts its template variables.
 */
package com.alibaba.apm.common.scenario.util;

import java.util.Map;

public interface PathMatcher {

    boolean match(String pattern, String path);

    Map<String, String> extractUriTemplateVariables(String pattern, String path);
}
