package com.oracle.svm.enterprise.hosted.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class NameRewriteRuleTest {

    @Test
    void rewritesThePrefixAndFiltersTheRewrittenNameByGlobs() {
        NameRewriteRule rule = new NameRewriteRule("com.b", "org.a", List.of("com.b.api.**"), List.of("com.b.api.*Impl"));
        assertEquals("com.b.api.Foo", rule.mapName("org.a.api.Foo"));
        // "*" stays within one segment, "**" spans several
        assertNull(rule.mapName("org.a.api.FooImpl"));
        assertEquals("com.b.api.x.FooImpl", rule.mapName("org.a.api.x.FooImpl"));
        assertNull(rule.mapName("org.a.util.Foo"));
        assertNull(rule.mapName("net.c.api.Foo"));
    }
}
