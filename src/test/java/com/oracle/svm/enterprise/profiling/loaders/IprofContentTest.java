/*
 * Checks IprofContent.parseFromIprof on small iprof texts. It reads the type, method and image
 * heap tables, call count profiles keyed by calling context, and image heap access records from
 * both plain and gzip files. It also accepts a ProfileDumper dump with instanceof profiles. A
 * wrong version, a missing types table or broken JSON is reported through the error callback
 * instead of being thrown.
 */
package com.oracle.svm.enterprise.profiling.loaders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.enterprise.profiling.framework.PGOData;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;

class IprofContentTest {
    /**
     * Version 1.0.0 profile with one type, one method, a context where method 7 calls itself, and
     * a few heap entries; the same text is reused by every test.
     */
    private static final String IPROF = """
                    {"version": "1.0.0",
                     "types": [{"id": 1, "name": "java.lang.String"}],
                     "methods": [{"id": 7, "name": "length", "signature": [1, 1]}],
                     "imageHeapMetadata": [{"typeId": 2, "parentId": -1, "value": "root"}],
                     "callCountProfiles": [{"ctx": "7:3<7:40", "records": [5]}],
                     "imageHeapAccessProfiles": {"firstAccessRecords": [0, 9]}}""";

    @Test
    void readsTablesAndProfilesOfAPlainOrGzippedFile(@TempDir Path dir) throws Exception {
        Path plain = Files.writeString(dir.resolve("a.iprof"), IPROF);
        Path gzipped = dir.resolve("b.iprof");
        // Both files end in .iprof, so the gzip form must be recognized by its content, not by its
        // name.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gzipped))) {
            out.write(IPROF.getBytes(StandardCharsets.UTF_8));
        }
        for (Path file : List.of(plain, gzipped)) {
            List<String> errors = new ArrayList<>();
            IprofContent content = IprofContent.parseFromIprof(file, errors::add, false, List.of());
            assertEquals(List.of(), errors);
            assertEquals("java.lang.String", content.idToProfilingType().get(1).name());
            assertEquals("length", content.idToProfilingMethod().get(7).name());
            assertEquals("root", content.contextAugmentedHeapPaths().getFirst().value());
            Map<CallingContext, long[]> calls = content.content().get("callCountProfiles");
            // There is only one call count context, so the first entry is that context.
            Map.Entry<CallingContext, long[]> call = calls.entrySet().iterator().next();
            List<CodePosition> positions = new ArrayList<>();
            call.getKey().traverseFromCallee(positions::add);
            // The ctx text 7:3<7:40 reads back callee first: bci 3, then the caller frame at bci
            // 40.
            assertEquals(List.of(new CodePosition(7, 3), new CodePosition(7, 40)), positions);
            assertArrayEquals(new long[]{5}, call.getValue());
            // Heap access records are kept as the raw long array.
            assertArrayEquals(new long[]{0, 9}, content.imageHeapAccessProfiles());
        }
    }

    @Test
    void readsBackTheDumpWithInstanceOfProfiles(@TempDir Path dir) throws Exception {
        List<String> errors = new ArrayList<>();
        IprofContent content = IprofContent.parseFromIprof(Files.writeString(dir.resolve("a.iprof"), IPROF), errors::add, false, List.of());
        Path dump = dir.resolve("instanceof.iprof");
        // Builds PGOData from the parsed content and dumps it with the experimental instanceof
        // writer, using an identity id mapping.
        ProfileDumper.dumpToFile(new ProfileDumper.Experimental.WithInstanceOfProfiles(new PGOData.Builder(List.of(content)).build(), id -> id, false), dump, false);
        // Parsing the dump back must add no error to the list.
        IprofContent.parseFromIprof(dump, errors::add, false, List.of());
        assertEquals(List.of(), errors);
    }

    @Test
    void reportsAnIncompatibleVersionOrMissingTables(@TempDir Path dir) throws Exception {
        List<String> errors = new ArrayList<>();
        // Version 2.0.0 is reported as incompatible.
        IprofContent.parseFromIprof(Files.writeString(dir.resolve("a.iprof"), "{\"version\": \"2.0.0\", \"types\": [], \"methods\": []}"), errors::add, false, List.of());
        assertTrue(errors.getFirst().contains("incompatible"), errors.toString());
        errors.clear();
        // A missing types table is reported with this exact message, and the content still comes
        // back with an empty method map rather than null.
        IprofContent content = IprofContent.parseFromIprof(Files.writeString(dir.resolve("b.iprof"), "{\"version\": \"1.0.0\"}"), errors::add, false, List.of());
        assertEquals(List.of("Malformed iprof file: missing types field."), errors);
        assertTrue(content.idToProfilingMethod().isEmpty());
        errors.clear();
        // Truncated JSON is reported through the callback as malformed JSON.
        IprofContent.parseFromIprof(Files.writeString(dir.resolve("c.iprof"), "{\"version\": "), errors::add, false, List.of());
        assertTrue(errors.getFirst().startsWith("Malformed JSON"), errors.toString());
    }
}
