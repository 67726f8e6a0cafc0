/*
 * Checks that BaseSBOMParser reads a base SBOM JSON file and deletes the file afterwards.
 * Components with a jarPath and packageNames become a map from jar URI to package name to
 * component, and dependsOn entries link components to one another. Paths to a missing file, to a
 * non-.json file, or to an empty object are refused with IllegalArgumentException, the last only
 * when mappings are requested.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseSBOMParserTest {
    @Test
    void mapsThePackagesOfEachJarToItsComponent(@TempDir Path dir) throws Exception {
        Path base = Files.writeString(dir.resolve("base_sbom.json"), """
                        {"components": [
                          {"bom-ref": "lib", "group": "org.acme", "name": "lib", "version": "2.1",
                           "jarPath": "file:/libs/lib.jar", "packageNames": ["org.acme.lib", "org.acme.lib.util"]},
                          {"bom-ref": "api", "group": "org.acme", "name": "api", "version": "1.0", "packageNames": ["org.acme.api"]}],
                         "dependencies": [{"ref": "lib", "dependsOn": ["api"]}]}""");
        BaseSBOMParser parser = new BaseSBOMParser(base);
        // The parser has removed the file by the time the constructor returns.
        assertFalse(Files.exists(base));

        Map<URI, Map<String, Optional<Component>>> mappings = parser.getPackageNameMappings();
        // Only lib has a jarPath, so api, which lists packages but no jar, adds no entry.
        assertEquals(1, mappings.size());
        Map<String, Optional<Component>> lib = mappings.get(URI.create("file:/libs/lib.jar"));
        // Any listed package of the jar, here the subpackage, maps to the component whose artifact
        // id comes from "name".
        assertEquals("lib", lib.get("org.acme.lib.util").orElseThrow().getArtifactId());
        Component libComponent = parser.getComponentRecords().stream().map(ComponentRecord::component).filter(c -> c.getArtifactId().equals("lib")).findFirst().orElseThrow();
        // lib depends on api, so lib's dependencies hold the api component.
        assertEquals("api", libComponent.dependencies.iterator().next().getArtifactId());
    }

    @Test
    void rejectsPathsThatAreNoJsonFile(@TempDir Path dir) throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new BaseSBOMParser(dir.resolve("absent.json")));
        assertThrows(IllegalArgumentException.class, () -> new BaseSBOMParser(Files.writeString(dir.resolve("sbom.txt"), "{}")));
        // An empty object passes the constructor and is refused only when mappings are asked for.
        assertThrows(IllegalArgumentException.class, () -> new BaseSBOMParser(Files.writeString(dir.resolve("empty.json"), "{}")).getPackageNameMappings());
    }
}
