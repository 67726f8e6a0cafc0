/*
 * Installs a fake metadata decoder that returns two method descriptors and captures standard error
 * while the dumper runs. It then parses the JSON that follows the warning. It checks the declaring
 * class, name and parameter types of the first method. It also checks that a name holding a
 * newline, a control character and a quote survives escaping.
 */
package com.oracle.svm.enterprise.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oracle.svm.core.reflect.MethodMetadataDecoder;
import com.oracle.svm.core.reflect.MethodMetadataDecoder.MethodDescriptor;

/** The method metadata dump: the reachable methods as one JSON document on the image's log. */
class MethodMetadataDumperTest {

    @Test
    void dumpsReachableMethodsAsJson() {
        // The second name contains a newline, the control character U+001F and a double quote, all
        // of which JSON must escape, and it has no parameters.
        MethodDescriptor[] methods = {
                        new MethodDescriptor(String.class, "indexOf", new Class<?>[]{String.class, int.class}),
                        new MethodDescriptor(Object.class, "odd\n\u001f\"name", new Class<?>[0])};
        // The decoder is a lambda that returns this array, so the dumper sees exactly these two
        // methods in this order.
        ImageSingletons.add(MethodMetadataDecoder.class, () -> methods);

        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The dump goes to standard error, which is captured here and restored in the finally
        // block.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            MethodMetadataDumper.dumpMethodMetadata();
        } finally {
            System.setErr(err);
        }
        String log = out.toString(StandardCharsets.UTF_8);
        // The image was built without the metadata of all methods: the dump warns before the JSON.
        assertTrue(log.startsWith("Warning:"), log);

        // Parsing starts at the first '{' so the warning text before the JSON document is skipped.
        JsonArray dumped = JsonParser.parseString(log.substring(log.indexOf('{'))).getAsJsonObject().getAsJsonArray("methods");
        assertEquals(2, dumped.size());
        JsonObject first = dumped.get(0).getAsJsonObject();
        assertEquals("java.lang.String", first.get("declaringClass").getAsString());
        assertEquals("indexOf", first.get("name").getAsString());
        // Parameter types appear as class names, and primitives by their plain name, such as int.
        assertEquals("[\"java.lang.String\",\"int\"]", first.get("paramTypes").toString());
        assertEquals("odd\n\u001f\"name", dumped.get(1).getAsJsonObject().get("name").getAsString());
        // An empty parameter list is written as an empty array, not left out.
        assertEquals(0, dumped.get(1).getAsJsonObject().getAsJsonArray("paramTypes").size());
    }
}
