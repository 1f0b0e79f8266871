package com.alibaba.apm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.apm.common.scenario.util.AntPathMatcher;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AntPathMatcherTest {

    private final AntPathMatcher matcher = new AntPathMatcher();

    @Test
    void wildcardsMatchWithinAndAcrossSegments() {
        assertTrue(matcher.match("/a/*/c", "/a/b/c"));
        assertFalse(matcher.match("/a/*/c", "/a/b/x/c"));
        assertTrue(matcher.match("/a/**/c", "/a/b/x/c"));
        assertTrue(matcher.match("/a/**", "/a"));
        assertTrue(matcher.match("/a/?", "/a/b"));
        assertFalse(matcher.match("/a/b", null));
    }

    @Test
    void templateVariablesAreExtracted() {
        assertEquals(Map.of("id", "42"), matcher.extractUriTemplateVariables("/order/{id}", "/order/42"));
        assertEquals(Map.of("id", "42", "v", "a(b)"),
                matcher.extractUriTemplateVariables("/order/{id:\\d+}/{v}", "/order/42/a(b)"));
        assertTrue(matcher.extractUriTemplateVariables("/order/{id:\\d+}", "/order/x").isEmpty());
    }
}
