// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.data;

import java.io.IOException;
import jdk.graal.compiler.util.json.JsonBuilder;

public class SunburstChartData {
    public SunburstChartData(Object arg0) {
    }


    public static class ArcData {

        public void toJson(JsonBuilder.ObjectBuilder builder) throws IOException {
        }
    }

    public static class ArcPayload {
    }
}
