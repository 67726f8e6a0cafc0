package com.oracle.svm.enterprise.hosted.sbom;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ComponentMatcherTest {
    private static Component component(String group, String artifact) {
        return new Component(group, artifact, "1.0", Component.Source.POM_PROPERTIES, null);
    }

    @Test
    void matchesByCoordinateThenByGroupPrefix() {
        Component web = component("org.acme", "web");
        Component core = component("org.acme", "core-lib");
        Component other = component("io.other", "thing");
        Set<Component> candidates = Set.of(web, core, other);
        assertSame(web, ComponentMatcher.matchComponent("org.acme.web", candidates));
        assertSame(other, ComponentMatcher.matchComponent("io.other.deep.pkg", candidates));
        assertNull(ComponentMatcher.matchComponent("org.acme.tools.x", candidates));
        assertNull(ComponentMatcher.matchComponent("org.acme.web", Set.of()));
    }

    @Test
    void matchesAShadedPackageByItsOriginalName() {
        Component web = component("org.acme", "web");
        Component core = component("org.acme", "core-lib");
        ShadingReverter reverter = new ShadingReverter();
        reverter.addRelocationRules(List.of(new RelocationRule("org.acme", "shaded.org.acme", null, null)));
        core.setShadingService(reverter);
        assertSame(web, ComponentMatcher.matchComponent("shaded.org.acme.web", Set.of(web, core)));
    }
}
