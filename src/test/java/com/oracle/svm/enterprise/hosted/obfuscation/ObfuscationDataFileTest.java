/*
 * Checks that data saved to a directory reads back equal, and that reading a file containing a key
 * the format doesn't know fails with JsonParserException.
 */
package com.oracle.svm.enterprise.hosted.obfuscation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jdk.graal.compiler.util.json.JsonParserException;

class ObfuscationDataFileTest {
    @Test
    void readsBackWhatTheFirstBuildSaved(@TempDir Path dir) {
        // Every field gets distinct contents, so a field that was dropped or written under the
        // wrong key would break the equality below.
        ObfuscationData data = new ObfuscationData(Set.of("a.A", "a.B"), Set.of("a.Ann"), Set.of("a.C"), Set.of("b"), Set.of("m"), Set.of("c"),
                        Set.of("app"), Set.of("java.base"), Set.of("a"), Map.of("a", new PackageMetadata("app", Set.of("A.java", "B.java"))));
        ObfuscationDataFile file = new ObfuscationDataFile(dir);
        file.save(data);
        assertEquals(data, file.read());
    }

    @Test
    void rejectsUnknownKeys(@TempDir Path dir) throws Exception {
        // The file is syntactically valid JSON whose one extra key is other, so the failure can
        // only come from that unknown key.
        Files.writeString(dir.resolve(ObfuscationDataFile.fileName), "{\"reachableClasses\": [], \"other\": []}");
        assertThrows(JsonParserException.class, () -> new ObfuscationDataFile(dir).read());
    }
}
