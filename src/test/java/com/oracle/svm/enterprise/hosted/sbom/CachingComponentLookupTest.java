package com.oracle.svm.enterprise.hosted.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.core.VM;

/** 012's lookup of the components of a class-path entry from the metadata in the jar. */
class CachingComponentLookupTest {
    @TempDir static Path dir;

    @BeforeAll
    static void vm() {
        if (!ImageSingletons.contains(VM.class)) {
            VM vm = new VM();
            vm.version = "25.0.0";
            ImageSingletons.add(VM.class, vm);
        }
    }

    private static URI jar(String name, Map<String, String> entries) throws Exception {
        Path jar = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                jarOut.putNextEntry(new JarEntry(entry.getKey()));
                jarOut.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return jar.toUri();
    }

    private static Component only(Optional<Set<Component>> components) {
        assertEquals(1, components.orElseThrow().size());
        return components.get().iterator().next();
    }

    @Test
    void pomPropertiesWinOverTheManifest() throws Exception {
        URI uri = jar("both.jar", Map.of(
                        "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nImplementation-Vendor: Acme\nImplementation-Title: widgets\nImplementation-Version: 9.9\n",
                        "META-INF/maven/org.acme/widgets/pom.properties", "groupId=org.acme\nartifactId=widgets\nversion=1.2\n"));
        Component component = only(ComponentLookup.getInstance().resolve(uri, "org.acme.widgets"));
        assertEquals(Component.Source.POM_PROPERTIES, component.getSource());
        assertEquals("org.acme:widgets:1.2", component.getGroupId() + ":" + component.getArtifactId() + ":" + component.getVersion());
    }

    @Test
    void readsTheManifestAndFallsBackToTheFileName() throws Exception {
        // The vendor and title keys name the component; the module name stands in for a missing one.
        URI manifest = jar("manifest.jar", Map.of("META-INF/MANIFEST.MF",
                        "Manifest-Version: 1.0\nImplementation-Vendor: Acme\nAutomatic-Module-Name: org.acme.gadgets\nBundle-Version: 3.1\n"));
        Component fromManifest = only(new CachingComponentLookup().resolve(manifest, "org.acme.gadgets"));
        assertEquals("Acme:gadgets:3.1:JAR_MANIFEST", fromManifest.getGroupId() + ":" + fromManifest.getArtifactId() + ":" + fromManifest.getVersion() + ":" + fromManifest.getSource());

        URI plain = jar("tools-core-4.0.1.jar", Map.of("org/acme/tools/A.class", ""));
        Component fromName = only(new CachingComponentLookup().resolve(plain, "org.acme.tools"));
        assertEquals("org.acme:tools:4.0.1:JAR_PATH_AND_PACKAGE_NAME", fromName.getGroupId() + ":" + fromName.getArtifactId() + ":" + fromName.getVersion() + ":" + fromName.getSource());
    }
}
