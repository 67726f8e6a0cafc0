// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import java.util.List;

import jdk.graal.compiler.util.json.JsonWriter;

public class EmbeddedResourceExporter {

    public static void printReport(JsonWriter arg0) {
    }

    public static class ResourceReportEntry {

        public Iterable<EmbeddedResourceExporter.SourceSizePair> entries() {
            return null;
        }

        public Object module() {
            return null;
        }

        public String resourceName() {
            return null;
        }

        public boolean isMissing() {
            return false;
        }

        public boolean isDirectory() {
            return false;
        }
    }

    public static class SourceSizePair {

        public Object size() {
            return null;
        }

        public String source() {
            return null;
        }
    }

    public static List<EmbeddedResourceExporter.ResourceReportEntry> getResourceReportEntryList(Object arg0) {
        return null;
    }
}
