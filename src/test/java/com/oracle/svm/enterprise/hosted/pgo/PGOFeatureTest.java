package com.oracle.svm.enterprise.hosted.pgo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.PGOProfiles;
import com.oracle.svm.core.util.UserError;

/** The profile reader: plain and gzipped JSON, and the profiles it refuses. */
class PGOFeatureTest {

    private static final String PROFILE = """
                    {"version": "0.2.0",
                     "types": [{"id": 1, "typeName": "java.lang.String"}, {"id": 2, "typeName": "int"}],
                     "methods": [{"id": 4, "methodName": "length", "signature": [1, 2]}],
                     "hotnessPoints": [{"methodBciList": "4:0", "records": [7]}],
                     "conditionalPoints": [{"methodBciList": "4:3;9:12", "records": [0, 5, 2, 1, 8, 6]}],
                     "invokePoints": [],
                     "monitorsProfile": {"records": [1, 3]}}
                    """;

    private static PGOProfiles read(byte[] content) {
        return PGOFeature.readProfile("test.iprof", new ByteArrayInputStream(content));
    }

    @Test
    void readsPlainAndGzippedProfiles() throws IOException {
        byte[] plain = PROFILE.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(plain);
        }
        for (PGOProfiles profiles : new PGOProfiles[]{read(plain), read(zipped.toByteArray())}) {
            assertEquals("java.lang.String", profiles.types.get(0).typeName);
            assertArrayEquals(new int[]{1, 2}, profiles.methods.get(0).signature);
            assertArrayEquals(new long[]{7}, profiles.hotnessPoints[0].records);
            assertEquals("4:3;9:12", profiles.conditionalPoints[0].methodBciList);
            assertArrayEquals(new long[]{1, 3}, profiles.monitorsProfile.records);
        }
    }

    @Test
    void refusesOutdatedUnversionedAndNonObjectProfiles() {
        UserError.UserException outdated = assertThrows(UserError.UserException.class, () -> read(PROFILE.replace("0.2.0", "0.1.9").getBytes(StandardCharsets.UTF_8)));
        assertTrue(outdated.getMessage().contains("older"), outdated.getMessage());
        UserError.UserException unversioned = assertThrows(UserError.UserException.class, () -> read(PROFILE.replace("\"version\": \"0.2.0\",", "").getBytes(StandardCharsets.UTF_8)));
        assertTrue(unversioned.getMessage().contains("version doesn't exist"), unversioned.getMessage());
        UserError.UserException array = assertThrows(UserError.UserException.class, () -> read("[1, 2]".getBytes(StandardCharsets.UTF_8)));
        assertTrue(array.getMessage().contains("valid JSON"), array.getMessage());
    }
}
