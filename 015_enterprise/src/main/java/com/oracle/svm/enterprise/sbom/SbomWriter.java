package com.oracle.svm.enterprise.sbom;

import java.io.IOException;
import java.io.StringWriter;

import jdk.graal.compiler.util.json.JsonWriter;

/** Writes a software bill of materials as one JSON value. */
public final class SbomWriter {

    public String serialize(Object sbom) throws IOException {
        StringWriter text = new StringWriter();
        try (JsonWriter json = new JsonWriter(text)) {
            json.print(sbom);
        }
        return text.toString();
    }
}
