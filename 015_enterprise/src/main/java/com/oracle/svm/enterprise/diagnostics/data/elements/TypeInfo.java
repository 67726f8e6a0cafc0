package com.oracle.svm.enterprise.diagnostics.data.elements;

import com.oracle.graal.pointsto.meta.AnalysisType;
import jdk.graal.compiler.util.json.JsonWriter;

import java.io.IOException;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Records a minimal set of information about an {@link AnalysisType} included in the build and
 * writes it out as a JSON object.
 */
@Platforms({Platform.HOSTED_ONLY.class})
public class TypeInfo {
    private final int typeId;
    private final String className;

    public TypeInfo(AnalysisType type) {
        this.typeId = type.getId();
        // Stored under the JSON key "name" next to the type id that method records refer to.
        this.className = type.toClassName();
    }

    // Emits one object with id and name; the last pair takes no trailing separator.
    public void writeJson(JsonWriter writer) throws IOException {
        writer.appendObjectStart();
        writer.appendKeyValue("id", typeId).appendSeparator();
        writer.appendKeyValue("name", className);
        writer.appendObjectEnd();
    }
}
