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

        private String name;
        private int value;
        private ArcPayload payload;

        public ArcData(String arg0) {
            this.name = arg0;
        }


        public void toJson(JsonBuilder.ObjectBuilder builder) throws IOException {
        }

        public boolean hasPayload() {
            return payload != null;
        }

        public ArcPayload getPayload() {
            return payload;
        }

        public void addValue(int arg0) {
            value += arg0;
        }

        public boolean containsChildArc(String arg0) {
            return childArcs.containsKey(arg0);
        }

        public SunburstChartData.ArcData getChildArc(String arg0) {
            return childArcs.get(arg0);
        }

        public void setPayload(ArcPayload arg0) {
            this.payload = arg0;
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
