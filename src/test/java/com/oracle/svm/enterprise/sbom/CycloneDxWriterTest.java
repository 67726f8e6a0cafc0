/*
 * Serializes components with CycloneDxWriter and reads the JSON back with Gson. It checks the
 * format and spec version, that components and dependencies are sorted by bom-ref, and each
 * component's name, version and CPE property. It also checks that the serial number does not
 * change with input order, and that a component with an empty name makes serialization fail.
 */
package com.oracle.svm.enterprise.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class CycloneDxWriterTest {

    @Test
    void writesComponentsAndDependenciesSortedByBomRef() throws Exception {
        Component util = new Component("org.acme", "util", new ArtifactVersion("1.2", "pom.properties"), null);
        Component app = new Component("org.acme", "app", new ArtifactVersion("2.0", "MANIFEST.MF"), null);
        // app depends on util and on itself, yet the dependency list written for app names util
        // alone.
        app.addDependencies(Set.of(util, app));
        CycloneDxWriter writer = new CycloneDxWriter();

        String json = writer.serialize(List.of(util, app));
        JsonObject bom = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("CycloneDX", bom.get("bomFormat").getAsString());
        assertEquals("1.5", bom.get("specVersion").getAsString());
        JsonArray components = bom.getAsJsonArray("components");
        // pkg:maven/org.acme/app sorts before the util reference, so app comes first although it
        // was passed second.
        assertEquals("pkg:maven/org.acme/app@2.0", components.get(0).getAsJsonObject().get("bom-ref").getAsString());
        JsonObject second = components.get(1).getAsJsonObject();
        assertEquals("util", second.get("name").getAsString());
        assertEquals("1.2", second.get("version").getAsString());
        assertTrue(second.getAsJsonArray("properties").toString().contains("cpe:2.3:a:acme:util:1.2:"));
        JsonObject appDependency = bom.getAsJsonArray("dependencies").get(0).getAsJsonObject();
        assertEquals("[\"pkg:maven/org.acme/util@1.2\"]", appDependency.getAsJsonArray("dependsOn").toString());
        // The serial number depends on the components only, not on their order.
        assertEquals(bom.get("serialNumber"), JsonParser.parseString(writer.serialize(List.of(app, util))).getAsJsonObject().get("serialNumber"));
    }

    @Test
    void componentWithoutNameFails() {
        // The name is empty even though a bom-ref is supplied, and the writer still refuses the
        // component.
        Component unnamed = new Component("org.acme", "", new ArtifactVersion("1.0", "pom.properties"), null, null, null, null, "pkg:maven/org.acme/x@1.0", "library");
        assertThrows(RuntimeException.class, () -> new CycloneDxWriter().serialize(List.of(unnamed)));
    }
}
