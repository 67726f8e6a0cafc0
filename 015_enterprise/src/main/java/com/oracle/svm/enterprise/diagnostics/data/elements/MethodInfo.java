/*
 * Takes a snapshot of an analysis method's id, name, declaring type id and code size when
 * constructed, and later writes them with a fixed origin as one JSON object. All fields are final,
 * so later changes to the method are not reflected.
 */
package com.oracle.svm.enterprise.diagnostics.data.elements;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import jdk.graal.compiler.util.json.JsonWriter;

import java.io.IOException;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Records a minimal set of information about an {@link AnalysisMethod} included in the build and
 * writes it out as a JSON object.
 */
@Platforms({Platform.HOSTED_ONLY.class})
public class MethodInfo {
    private final int methodId;
    private final String methodName;
    private final int declaringClassId;
    private final int codeSize;
    private final MethodOrigin origin;

    /**
     * Indicates how the method was included in the build.
     */
    public enum MethodOrigin {
        REACHABLE;
        /**
         * Enum.valueOf matches the exact constant name, so "REACHABLE" parses but the lowercase
         * "reachable" from toString throws IllegalArgumentException.
         */
        public static MethodOrigin parse(String methodOrigin) {
            return Enum.valueOf(MethodOrigin.class, methodOrigin);
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    public MethodInfo(AnalysisMethod method) {
        this.methodId = method.getId();
        this.methodName = method.getName();
        this.declaringClassId = method.getDeclaringClass().getId();
        this.codeSize = method.getCodeSize();
        // Every instance built from an analysis method gets the REACHABLE origin.
        this.origin = MethodOrigin.REACHABLE;
    }

    // Some keys differ from the field names: codeSize is written as "bytecodeSize" and
    // declaringClassId as "declaringClass". Separators go between pairs only, so the last pair has
    // none.
    public void writeJson(JsonWriter writer) throws IOException {
        writer.appendObjectStart();
        writer.appendKeyValue("id", methodId).appendSeparator();
        writer.appendKeyValue("name", methodName).appendSeparator();
        writer.appendKeyValue("declaringClass", declaringClassId).appendSeparator();
        writer.appendKeyValue("bytecodeSize", codeSize).appendSeparator();
        writer.appendKeyValue("origin", origin);
        writer.appendObjectEnd();
    }
}
