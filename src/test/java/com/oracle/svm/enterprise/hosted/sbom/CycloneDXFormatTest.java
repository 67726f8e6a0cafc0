/*
 * Renders a main component with one library dependency through CycloneDXFormat and parses the JSON
 * back with the compiler's JsonParser. It then checks the CycloneDX header fields, the package URL
 * of the main component, the component list and the dependency graph.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.junit.jupiter.api.Test;

import jdk.graal.compiler.util.json.JsonParser;

class CycloneDXFormatTest {
    @Test
    @SuppressWarnings("unchecked")
    void rendersComponentsAndTheirDependencies() throws Exception {
        Component app = new Component("org.acme", "app", "1.0", Component.Source.POM_PROPERTIES, URI.create("file:/app.jar"));
        Component lib = new Component("org.acme", "lib", "2.1", Component.Source.POM_PROPERTIES, URI.create("file:/lib.jar"));
        app.dependencies.add(lib);
        // app is passed as the main component and lib as the only listed component; the first list
        // argument is left empty.
        String json = new CycloneDXFormat().render(new Components(List.of(), app, List.of(lib)));

        EconomicMap<String, Object> bom = JsonParser.parseDict(new StringReader(json));
        assertEquals("CycloneDX", bom.get("bomFormat"));
        assertEquals("1.6", bom.get("specVersion"));
        assertTrue(((String) bom.get("serialNumber")).startsWith("urn:uuid:"));
        EconomicMap<String, Object> main = (EconomicMap<String, Object>) ((EconomicMap<String, Object>) bom.get("metadata")).get("component");
        // The purl takes the Maven form pkg:maven/group/name@version, here from org.acme, app and
        // 1.0.
        assertEquals("pkg:maven/org.acme/app@1.0", main.get("purl"));
        List<EconomicMap<String, Object>> components = (List<EconomicMap<String, Object>>) bom.get("components");
        // Only lib appears under components; the main component is reported under metadata
        // instead.
        assertEquals(List.of("lib"), components.stream().map(c -> c.get("name")).toList());
        List<EconomicMap<String, Object>> dependencies = (List<EconomicMap<String, Object>>) bom.get("dependencies");
        // Dependency entries are keyed by getId, so the entry for app is found by its ref and must
        // list exactly lib's id.
        EconomicMap<String, Object> appDependencies = dependencies.stream().filter(d -> d.get("ref").equals(app.getId())).findFirst().orElseThrow();
        assertEquals(List.of(lib.getId()), appDependencies.get("dependsOn"));
    }
}
