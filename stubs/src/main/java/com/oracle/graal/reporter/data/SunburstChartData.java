// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter.data;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jdk.graal.compiler.util.json.JsonBuilder;

/**
 * A whole split into arcs, each split again into its child arcs; an arc may carry a payload. The
 * plain page shows it as a table of the arcs by their path from the root, with their values, and
 * beneath an arc the table of its payload.
 */
public class SunburstChartData {
    private final ArcData root;

    public SunburstChartData(ArcData root) {
        this.root = root;
    }

    /** The table of the arcs, headed by the names of its two columns. */
    String toHtml(String nameColumn, String valueColumn) throws IOException {
        StringBuilder html = new StringBuilder("<table>\n<tr><th>").append(TableData.escape(nameColumn)).append("</th><th>").append(TableData.escape(valueColumn)).append("</th></tr>\n");
        arcRows(html, TableData.json(root::toJson), null);
        return html.append("</table>\n").toString();
    }

    private static void arcRows(StringBuilder html, JsonObject arc, String parentPath) {
        String path = parentPath == null || parentPath.isEmpty() ? arc.get("name").getAsString() : parentPath + "." + arc.get("name").getAsString();
        html.append("<tr><td>").append(TableData.escape(path)).append("</td><td>").append(arc.get("value").getAsInt()).append("</td></tr>\n");
        if (arc.has("payload") && arc.getAsJsonObject("payload").has("table")) {
            html.append("<tr><td colspan=\"2\">").append(TableData.html(arc.getAsJsonObject("payload").getAsJsonObject("table"))).append("</td></tr>\n");
        }
        for (JsonElement child : arc.getAsJsonArray("children")) {
            // The root's children begin the paths.
            arcRows(html, child.getAsJsonObject(), parentPath == null ? "" : path);
        }
    }

    /** An arc: its name, value, child arcs by name (in the order they were put) and payload. */
    public static class ArcData {
        private final String name;
        private int value;
        private ArcPayload payload;
        private final Map<String, ArcData> childArcs = new LinkedHashMap<>();

        public ArcData(String name) {
            this.name = name;
        }

        public void addValue(int added) {
            value += added;
        }

        public boolean containsChildArc(String childName) {
            return childArcs.containsKey(childName);
        }

        public ArcData getChildArc(String childName) {
            return childArcs.get(childName);
        }

        public void putChildArc(String childName, ArcData child) {
            childArcs.put(childName, child);
        }

        /** Hands each child arc, in the order they were put, to the action. */
        public void traverseChildrenArcs(Consumer<ArcData> action) {
            childArcs.values().forEach(action);
        }

        public boolean hasPayload() {
            return payload != null;
        }

        public ArcPayload getPayload() {
            return payload;
        }

        public void setPayload(ArcPayload payload) {
            this.payload = payload;
        }

        public void toJson(JsonBuilder.ObjectBuilder builder) throws IOException {
            builder.append("name", name);
            builder.append("value", value);
            try (JsonBuilder.ArrayBuilder children = builder.append("children").array()) {
                for (ArcData child : childArcs.values()) {
                    try (JsonBuilder.ObjectBuilder childBuilder = children.nextEntry().object()) {
                        child.toJson(childBuilder);
                    }
                }
            }
            if (payload != null) {
                try (JsonBuilder.ObjectBuilder payloadBuilder = builder.append("payload").object()) {
                    payload.toJson(payloadBuilder);
                }
            }
        }
    }

    /** What an arc carries beside its value: a table under the key {@code table} is shown beneath the arc. */
    public abstract static class ArcPayload {
        public abstract void toJson(JsonBuilder.ObjectBuilder builder) throws IOException;
    }
}
