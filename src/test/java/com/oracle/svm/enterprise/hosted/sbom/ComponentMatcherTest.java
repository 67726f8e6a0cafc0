/*
 * Checks how ComponentMatcher picks a component for a package name: first by an exact
 * group-plus-artifact coordinate, then by a group prefix that only one candidate has. Shaded names
 * are reverted before matching. A last test builds a jar that holds only a manifest and checks
 * that ComponentExtractImpl takes a component's identity from the Implementation attributes rather
 * than the Specification ones.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentMatcherTest {
    /**
     * Builds a candidate with version 1.0 and a null URI; matching in these tests uses only group
     * and artifact.
     */
    private static Component component(String group, String artifact) {
        return new Component(group, artifact, "1.0", Component.Source.POM_PROPERTIES, null);
    }

    @Test
    void matchesByCoordinateThenByGroupPrefix() {
        Component web = component("org.acme", "web");
        Component core = component("org.acme", "core-lib");
        Component other = component("io.other", "thing");
        Set<Component> candidates = Set.of(web, core, other);
        // org.acme.web is the group org.acme followed by the artifact web, so it matches web by
        // coordinate.
        assertSame(web, ComponentMatcher.matchComponent("org.acme.web", candidates));
        // No artifact matches, but io.other is the group of only one candidate, so that candidate
        // is taken by prefix.
        assertSame(other, ComponentMatcher.matchComponent("io.other.deep.pkg", candidates));
        // Two candidates share the group org.acme and neither artifact is tools, so the test
        // expects null rather than a pick between them.
        assertNull(ComponentMatcher.matchComponent("org.acme.tools.x", candidates));
        assertNull(ComponentMatcher.matchComponent("org.acme.web", Set.of()));
    }

    @Test
    void matchesAShadedPackageByItsOriginalName() {
        Component web = component("org.acme", "web");
        Component core = component("org.acme", "core-lib");
        ShadingReverter reverter = new ShadingReverter();
        // The rule maps the prefix shaded.org.acme back to org.acme, so shaded.org.acme.web is
        // matched as org.acme.web.
        reverter.addRelocationRules(List.of(new RelocationRule("org.acme", "shaded.org.acme", null, null)));
        core.setShadingService(reverter);
        // The reverter is set only on core, yet the reverted name matches web, so a reverter on
        // any candidate applies to the package name being matched.
        assertSame(web, ComponentMatcher.matchComponent("shaded.org.acme.web", Set.of(web, core)));
    }

    @Test
    void manifestImplementationAttributesWinOverSpecificationAttributes(@TempDir Path dir) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Implementation-Vendor", "org.acme");
        manifest.getMainAttributes().putValue("Implementation-Title", "tools");
        manifest.getMainAttributes().putValue("Implementation-Version", "1.0");
        manifest.getMainAttributes().putValue("Specification-Vendor", "Acme Standards");
        manifest.getMainAttributes().putValue("Specification-Title", "Tools API");
        Path jar = dir.resolve("app.jar");
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
        // The lookup function returns empty for every URI, so the component must come from the
        // manifest; the expected id group:artifact:version takes vendor, title and version from
        // the Implementation attributes.
        Component tools = new ComponentExtractImpl(uri -> Optional.empty()).getComponents(jar.toUri(), "app").orElseThrow().iterator().next();
        assertEquals("org.acme:tools:1.0", tools.getId());
    }
}
