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

        public void traverseChildrenArcs(Object arg0) {
        }

        public void addValue(int arg0) {
        }

        public boolean containsChildArc(String arg0) {
            return false;
        }

        public SunburstChartData.ArcData getChildArc(String arg0) {
            return null;
        }

        public void setPayload(Object arg0) {
        }

        public void putChildArc(String arg0, Object arg1) {
        }
    }

    public static class ArcPayload {
    }
}
