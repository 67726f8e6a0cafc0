package com.oracle.svm.enterprise.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class SbomGeneratorTest {
    private static SbomComponent component(String group, String name, String version) {
        return new SbomComponent(group, name, new ArtifactVersion(version, SbomComponent.ArtifactFileNames.POM_PROPERTIES_FILE));
    }

    @Test
    void writesCycloneDxForTwoComponents() {
        SbomFormat format = SbomFormat.fromName(SbomFormat.CYCLONEDX_FORMAT).orElseThrow();
        List<SbomComponent> components = List.of(component("org.b", "beta", "2.0"), component("org.a", "alpha-lib", "1.0"));
        String json = format.serialize(components);

        JsonObject bom = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("CycloneDX", bom.get("bomFormat").getAsString());
        assertEquals("1.4", bom.get("specVersion").getAsString());
        JsonArray written = bom.getAsJsonArray("components");
        assertEquals(2, written.size());
        JsonObject first = written.get(0).getAsJsonObject();
        assertEquals("org.a", first.get("group").getAsString());
        assertEquals("alpha-lib", first.get("name").getAsString());
        assertEquals("1.0", first.get("version").getAsString());
        Set<String> cpes = first.getAsJsonArray("properties").asList().stream().map(p -> p.getAsJsonObject().get("value").getAsString()).collect(Collectors.toSet());
        assertTrue(cpes.contains("cpe:2.3:a:a:alpha-lib:1.0:*:*:*:*:*:*:*"));
        assertTrue(cpes.contains("cpe:2.3:a:alpha:alpha_lib:1.0:*:*:*:*:*:*:*"));
        // The serial number depends only on the components, not on their order.
        assertEquals(json, format.serialize(List.of(components.get(1), components.get(0))));
        assertTrue(bom.get("serialNumber").getAsString().startsWith("urn:uuid:"));
        assertEquals(".sbom.json", format.getFileSuffix());
    }

    @Test
    void cpeCandidatesAndExplicitCpe() {
        Collection<CpeEntry> candidates = SbomGenerator.collectCpeCandidates(component("com.acme", "net-util", "3.1"));
        Set<String> values = candidates.stream().map(CpeEntry::getValue).collect(Collectors.toCollection(TreeSet::new));
        // Vendors: acme (the group without its first part), net, util, net-util; products: net, util, net-util, net_util.
        assertEquals(4 * 4, values.size());
        assertTrue(values.contains("cpe:2.3:a:acme:net_util:3.1:*:*:*:*:*:*:*"));

        SbomComponent explicit = new SbomComponent("com.acme", "net-util", new ArtifactVersion("3.1", "MANIFEST.MF"), "acme", "netutil", "java");
        assertEquals("cpe:2.3:a:acme:netutil:3.1:*:*:*:java:*:*:*", explicit.getCpe());
        JsonObject written = JsonParser.parseString(new SbomGenerator().serialize(List.of(explicit))).getAsJsonObject().getAsJsonArray("components").get(0).getAsJsonObject();
        assertEquals(1, written.getAsJsonArray("properties").size());
        assertTrue(SbomFormat.fromName("spdx").isEmpty());
    }

    @Test
    void primaryArtifactPrefersPomProperties() {
        TreeSet<ArtifactVersion> artifacts = new TreeSet<>(ArtifactVersion::compare);
        artifacts.add(new ArtifactVersion("1.0", SbomComponent.ArtifactFileNames.MANIFEST_FILE));
        artifacts.add(new ArtifactVersion("1.1", SbomComponent.ArtifactFileNames.POM_PROPERTIES_FILE));
        assertEquals("1.1", new SbomComponent("g", "n", artifacts).getPrimaryArtifact().getVersion());
    }
}
