// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import java.util.List;

import jdk.graal.compiler.util.json.JsonWriter;

public class EmbeddedResourceExporter {

    public static void printReport(JsonWriter arg0) {
    }

    public record ResourceReportEntry(String module, String resourceName, List<SourceSizePair> entries, boolean isDirectory, boolean isMissing) {
    }

    public record SourceSizePair(String source, int size) {
    }

    public static List<EmbeddedResourceExporter.ResourceReportEntry> getResourceReportEntryList(Object arg0) {
        return null;
    }
}
