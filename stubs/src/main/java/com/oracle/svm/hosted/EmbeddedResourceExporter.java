// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.oracle.svm.core.jdk.Resources;

import jdk.graal.compiler.util.json.JsonWriter;

/** The report of the resources the image embeds. */
public class EmbeddedResourceExporter {

    /** A resource with each of its embeddings; a resource that was asked for and not found has none. */
    public record ResourceReportEntry(String module, String resourceName, List<SourceSizePair> entries, boolean isDirectory, boolean isMissing) {
    }

    public record SourceSizePair(String source, int size) {
    }

    /** Writes the embedded resources as a JSON array, one object per resource. */
    public static void printReport(JsonWriter writer) throws IOException {
        List<Map<String, Object>> resources = getResourceReportEntryList(EmbeddedResourcesInfo.singleton().getRegisteredResources()).stream().map(entry -> {
            Map<String, Object> resource = new LinkedHashMap<>();
            resource.put("name", entry.resourceName());
            resource.put("module", entry.module());
            resource.put("entries", entry.entries().stream().map(pair -> Map.of("origin", pair.source(), "size", pair.size())).toList());
            resource.put("is_directory", entry.isDirectory());
            resource.put("is_missing", entry.isMissing());
            return resource;
        }).toList();
        writer.print(resources);
    }

    /** The resources by module and name. */
    public static List<ResourceReportEntry> getResourceReportEntryList(Map<Resources.ModuleResourceKey, List<SourceSizePair>> registeredResources) {
        // In this stub isDirectory is always false; the builder marks resources that are
        // directories.
        return registeredResources.entrySet().stream()
                        .map(e -> new ResourceReportEntry(e.getKey().getModuleName(), e.getKey().resource(), e.getValue(), false, e.getValue().isEmpty()))
                        .sorted(Comparator.comparing((ResourceReportEntry entry) -> String.valueOf(entry.module())).thenComparing(ResourceReportEntry::resourceName)).toList();
    }
}
