package com.oracle.svm.enterprise.hosted.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.net.URI;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.junit.jupiter.api.Test;

import jdk.graal.compiler.util.json.JsonParser;

/** The SBOM document that 012's feature writes, in 012's CycloneDX 1.5 format. */
class SbomDocumentCycloneDxTest {
    @SuppressWarnings("unchecked")
    private static <T> T get(Object map, String key) {
        return (T) ((EconomicMap<String, Object>) map).get(key);
    }

    private static EconomicMap<String, Object> render(Component... components) throws Exception {
        return JsonParser.parseDict(new StringReader(new SbomDocument(List.of(components), new CycloneDxFormat()).getContent()));
    }

    @Test
    void writesComponentsWithGuessedCpesAndTheirDependencies() throws Exception {
        Component app = new Component("org.acme", "app", "1.0", Component.Source.POM_PROPERTIES, URI.create("file:/app.jar"));
        Component lib = new Component("org.acme", "lib-core", "2.1", Component.Source.JAR_MANIFEST, URI.create("file:/lib.jar"));
        app.dependencies.add(lib);

        EconomicMap<String, Object> bom = render(lib, app);
        assertEquals("1.5", bom.get("specVersion"));
        List<Object> components = get(bom, "components");
        assertEquals(List.of("app", "lib-core"), components.stream().map(c -> get(c, "name")).toList());
        assertEquals("pkg:maven/org.acme/app@1.0", get(components.getFirst(), "purl"));
        // Vendors are the group without its first segment and the artifact's segments; products
        // the artifact and its segments, with '-' also written as '_'.
        List<Object> cpes = get(components.get(1), "properties");
        assertEquals(List.of("cpe:2.3:a:acme:core:2.1:*:*:*:*:*:*:*", "cpe:2.3:a:acme:lib-core:2.1:*:*:*:*:*:*:*", "cpe:2.3:a:acme:lib:2.1:*:*:*:*:*:*:*",
                        "cpe:2.3:a:acme:lib_core:2.1:*:*:*:*:*:*:*"),
                        cpes.stream().map(c -> (String) get(c, "value")).filter(c -> c.startsWith("cpe:2.3:a:acme:")).sorted().toList());

        List<Object> dependencies = get(bom, "dependencies");
        assertEquals(List.of(lib.getId()), get(dependencies.getFirst(), "dependsOn"));
        assertEquals(List.of(), get(dependencies.get(1), "dependsOn"));
        // The serial number is derived from the components, so the same components give the same one.
        assertEquals(bom.get("serialNumber"), render(app, lib).get("serialNumber"));
    }

    @Test
    void keepsAGivenCpeAndGuessesNoneForTheGraalGroup() throws Exception {
        Component given = new Component("com.example", "tool", "3", Component.Source.POM_PROPERTIES, "example", "tool", null, null);
        Component graal = new Component("org.graalvm.sdk", "word", "25", Component.Source.NATIVE_IMAGE, null);
        // Sorted by their ids, which put "Oracle:" before the Graal group's.
        List<Object> components = get(render(given, graal), "components");
        assertEquals("cpe:2.3:a:example:tool:3:*:*:*:*:*:*:*", get(components.get(1), "cpe"));
        assertEquals(1, this.<List<Object>> get(components.get(1), "properties").size());
        assertNull(get(components.getFirst(), "properties"));
    }
}
