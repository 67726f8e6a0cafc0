/*
 * Parses JSON profile text with the compiler's JsonParser and checks what ProfileData exposes: the
 * version check, record blocks grouped by kind code, and the type and method tables. It also
 * checks the ProfilingMaps accessors that pull typed values out of a parse tree. Those accessors
 * give null or zero for absent keys and throw ClassCastException when a value has the wrong JSON
 * type.
 */
package com.oracle.svm.enterprise.profiling.collect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.oracle.svm.enterprise.profiling.ProfilingMaps;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignatureElement;

import jdk.graal.compiler.util.json.JsonParser;

/** A profile read from its JSON form: version, record blocks by kind, and type and method metadata. */
class ProfileDataTest {

    /**
     * Returns the untyped parse tree that ProfileData and the ProfilingMaps accessors take as
     * input.
     */
    private static Object parse(String json) throws IOException {
        return new JsonParser(new StringReader(json)).parse();
    }

    @Test
    void readsVersionRecordsAndMetadata() throws IOException {
        ProfileData profile = new ProfileData(parse("""
                        {"version": "0.4.2",
                         "virtualInvokeProfiles": [{"records": [7, 2, 40], "ctx": "3:1<0:4"}],
                         "types": [{"id": 7, "name": "java.lang.String"}],
                         "methods": [{"id": 3, "name": "run", "signature": [1, 7, 7]}]}
                        """));

        assertFalse(profile.getVersionInfo().isUnsupported());
        // Blocks are looked up by the kind's numeric code, and the records array [7, 2, 40] and
        // the "ctx" string come back unchanged.
        List<RecordBlock> invokes = profile.getRecords().getRecords(ProfilingKind.VIRTUAL_INVOKE.getCode());
        assertEquals(1, invokes.size());
        assertArrayEquals(new long[]{7, 2, 40}, invokes.get(0).getRecords());
        assertEquals("3:1<0:4", invokes.get(0).getCtx());
        // Every kind gets a list, also those the profile does not hold.
        assertEquals(ProfilingKind.values().length, profile.getRecords().getRecordsByKind().size());
        assertTrue(profile.getRecords().getRecords(ProfilingKind.MONITOR.getCode()).isEmpty());

        assertEquals("java.lang.String", profile.getMetadata().getTypes().get(0).getName());
        SignatureElement method = profile.getMetadata().getMethods().get(0);
        // The element read from JSON equals one built from id 3, name "run" and the three
        // signature ids passed as separate ints.
        assertEquals(new SignatureElement(3, "run", 1, 7, 7), method);
        assertArrayEquals(new int[]{1, 7, 7}, method.getSignature());
    }

    @Test
    void onlyTheSupportedMajorAndMinorVersionIsAccepted() throws IOException {
        // 0.5.0 differs from the accepted 0.4.2 in its minor part, so it is refused.
        assertTrue(new Version("0.5.0").isUnsupported());
        // 0.40.0 begins with the text "0.4" but is still refused, so the parts are not matched as
        // a string prefix.
        assertTrue(new Version("0.40.0").isUnsupported());
        assertFalse(new Version(Version.SUPPORTED_VERSION).isUnsupported());
        // An empty object has no version key, which is reported as missing and also counts as
        // unsupported.
        Version missing = new ProfileData(parse("{}")).getVersionInfo();
        assertTrue(missing.isVersionMissing());
        assertTrue(missing.isUnsupported());
    }

    @Test
    void missingValuesReadAsNullOrZeroAndMistypedOnesFail() throws IOException {
        Object json = parse("{\"count\": \"3\", \"list\": [1, 2]}");
        // Absent keys give null for lists and arrays and 0 for ints, so an absent int cannot be
        // told apart from a stored 0.
        assertNull(ProfilingMaps.getList(json, "absent", o -> o));
        assertNull(ProfilingMaps.getArray(json, "absent", long[].class));
        assertEquals(0, ProfilingMaps.getInt(json, "absent"));
        // JSON numbers in the list are converted into the requested long[] element type.
        assertArrayEquals(new long[]{1, 2}, ProfilingMaps.getArray(json, "list", long[].class));
        // The quoted "3" is a string, not a number, so reading it as an int throws instead of
        // parsing it.
        assertThrows(ClassCastException.class, () -> ProfilingMaps.getInt(json, "count"));
        assertThrows(ClassCastException.class, () -> ProfilingMaps.getString(json, "list"));
        // The container must be a JSON object, and a list in its place also throws
        // ClassCastException.
        assertThrows(ClassCastException.class, () -> ProfilingMaps.getString(List.of(), "count"));
    }
}
