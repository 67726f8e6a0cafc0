// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.data;

import java.io.IOException;
import jdk.graal.compiler.util.json.JsonBuilder;

public class SunburstChartData {
    public SunburstChartData(Object arg0) {
    }


    public static class ArcData {
        public ArcData() {
        }

        public ArcData(String arg0) {
        }


        public void toJson(JsonBuilder.ObjectBuilder builder) throws IOException {
        }

        public boolean hasPayload() {
            return false;
        }

        public Object getPayload() {
            return null;
        }

        public void addValue(int arg0) {
        }

        public boolean containsChildArc(String arg0) {
            return false;
        }

        public SunburstChartData.ArcData getChildArc(String arg0) {
            return childArcs.get(arg0);
        }

        public void setPayload(Object arg0) {
        }

        public void putChildArc(String arg0, Object arg1) {
            childArcs.put(arg0, (ArcData) arg1);
        }
        private final java.util.Map<String, ArcData> childArcs = new java.util.LinkedHashMap<>();

        /** Hands each child arc, in the order they were put, to the action. */
        public void traverseChildrenArcs(java.util.function.Consumer<ArcData> action) {
            childArcs.values().forEach(action);
        }
}

    public static class ArcPayload {
    }
}
