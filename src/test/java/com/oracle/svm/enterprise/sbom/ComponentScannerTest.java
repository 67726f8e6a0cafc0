/*
 * Builds small jars in a temporary directory and scans them with ComponentScanner. The tests check
 * how a component's group, name and version come from a Maven pom.properties entry or from
 * manifest attributes, and which source wins when several are present. They also check that
 * components with the same group and name but different version sets stay apart in a set ordered
 * by Component.ComponentComparator. A VM singleton with a version is registered before the tests,
 * and all singletons are cleared afterwards.
 */
package com.oracle.svm.enterprise.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.core.VM;

class ComponentScannerTest {

    /**
     * Static, so one directory is shared by all tests in the class, as the static jar helper
     * requires.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void builderVersion() {
        // Clears first so that no entry from another test class is present when VM is registered.
        ImageSingletons.clear();
        VM vm = new VM();
        vm.version = "25.0";
        ImageSingletons.add(VM.class, vm);
    }

    @AfterAll
    static void clearSingletons() {
        ImageSingletons.clear();
    }

    /**
     * Writes a jar with the given manifest and, when pomProperties is not null, a pom.properties
     * entry under the org.acme/util Maven path.
     */
    private static Path jar(String name, Manifest manifest, String pomProperties) throws IOException {
        Path jar = dir.resolve(name);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            if (pomProperties != null) {
                out.putNextEntry(new JarEntry("META-INF/maven/org.acme/util/pom.properties"));
                // getBytes uses the platform default charset, and the properties text here is
                // plain ASCII.
                out.write(pomProperties.getBytes());
            }
        }
        return jar;
    }

    @Test
    void pomPropertiesWinOverManifest() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Implementation-Vendor", "Acme");
        manifest.getMainAttributes().putValue("Implementation-Title", "Utilities");
        manifest.getMainAttributes().putValue("Implementation-Version", "9.9");
        // The manifest says Acme, Utilities and 9.9, while pom.properties says org.acme, util and
        // 1.2; the package URL below shows that the pom values are used.
        Path jar = jar("util-1.2.jar", manifest, "groupId=org.acme\nartifactId=util\nversion=1.2\n");

        Set<Component> found = new ComponentScanner().scan(jar.toUri(), null).orElseThrow();
        assertEquals(1, found.size());
        Component util = found.iterator().next();
        assertEquals("pkg:maven/org.acme/util@1.2", util.bomRef());
        // The component keeps the URI of the jar it was found in.
        assertEquals(jar.toUri(), util.getUri().orElseThrow());
    }

    @Test
    void manifestSymbolicNameGivesGroupAndArtifact() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "org.acme.json");
        manifest.getMainAttributes().putValue("Bundle-Version", "3.1");
        Path jar = jar("json.jar", manifest, null);

        // Bundle-SymbolicName org.acme.json is split at its last dot into group org.acme and name
        // json, and Bundle-Version gives the version.
        Component json = new ComponentScanner().scan(jar.toUri(), null).orElseThrow().iterator().next();
        assertEquals("org.acme", json.getGroup());
        assertEquals("json", json.getName());
        assertEquals("3.1", json.findVersion().orElseThrow().getVersion());
    }

    @Test
    void manifestImplementationAttributesGiveTheComponent() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Implementation-Vendor", "org.acme");
        manifest.getMainAttributes().putValue("Implementation-Title", "tools");
        manifest.getMainAttributes().putValue("Implementation-Version", "1.0");
        // The file name tools-0.5.jar carries another version, but the manifest's
        // Implementation-Version 1.0 is used.
        Path jar = jar("tools-0.5.jar", manifest, null);

        Component tools = new ComponentScanner().scan(jar.toUri(), null).orElseThrow().iterator().next();
        assertEquals("org.acme", tools.getGroup());
        assertEquals("1.0", tools.findVersion().orElseThrow().getVersion());
    }

    @Test
    void implementationAttributesWinOverSpecificationAttributes() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Implementation-Vendor", "org.acme");
        manifest.getMainAttributes().putValue("Implementation-Title", "tools");
        manifest.getMainAttributes().putValue("Implementation-Version", "1.0");
        manifest.getMainAttributes().putValue("Specification-Vendor", "Acme Standards");
        manifest.getMainAttributes().putValue("Specification-Title", "Tools API");
        // Implementation and Specification vendor and title are both present, and the
        // Implementation values give the group and name.
        Path jar = jar("tools-api.jar", manifest, null);

        Component tools = new ComponentScanner().scan(jar.toUri(), null).orElseThrow().iterator().next();
        assertEquals("org.acme", tools.getGroup());
        assertEquals("tools", tools.getName());
    }

    @Test
    void componentsWithOtherVersionsStayApart() {
        // Same group and name, but the version sets differ: 1.0 and 3.0 against two entries of
        // 2.0.
        Component first = new Component("org.acme", "util", new TreeSet<>(List.of(new ArtifactVersion("1.0", "a"), new ArtifactVersion("3.0", "a"))), null, null, null, null);
        Component second = new Component("org.acme", "util", new TreeSet<>(List.of(new ArtifactVersion("2.0", "a"), new ArtifactVersion("2.0", "b"))), null, null, null, null);
        Set<Component> components = new TreeSet<>(new Component.ComponentComparator());
        components.add(first);
        components.add(second);
        // Both components remain, so the comparator looks beyond group and name.
        assertEquals(2, components.size());
    }
}
