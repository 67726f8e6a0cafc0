// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

public class ProgressReporterJsonHelper {

    /** Writes the metrics recorded for the build's JSON output; the stand-in records none. */
    public void print(jdk.graal.compiler.util.json.JsonWriter writer) throws java.io.IOException {
        writer.appendObjectStart().appendObjectEnd();
    }

    public Object getImageDetails(String arg0, Object arg1, String arg2) {
        return null;
    }

    public boolean containsImageDetails(String arg0, Object arg1, String arg2) {
        return false;
    }

    public void putImageDetails(String arg0, Object arg1, String arg2, Object arg3) {
    }

    public static interface JsonMetric {

        default Object getValue(ProgressReporterJsonHelper helper) {
            return null;
        }

        default boolean containsValue(ProgressReporterJsonHelper helper) {
            return false;
        }

        default void record(ProgressReporterJsonHelper helper, Object value) {
        }
    }
}
