/*
 * Checks ProfilingJsonUtils' typed reads from a parsed JSON object held as an EconomicMap:
 * strings, ints, primitive arrays built from lists, and lists mapped element by element. A missing
 * key yields 0 for getInt and null for getString and getAndMapList. A value of the wrong type
 * raises an exception instead of being converted.
 */
package com.oracle.svm.enterprise.profiling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.junit.jupiter.api.Test;

class ProfilingJsonUtilsTest {

    @Test
    void readsTypedFieldsOfAParsedObject() {
        EconomicMap<String, Object> inner = EconomicMap.create();
        inner.put("name", "m");
        EconomicMap<String, Object> json = EconomicMap.create();
        json.put("name", "profile");
        json.put("version", 3);
        // A list of Longs is turned into a long[] by getPrimitiveArray.
        json.put("counts", List.of(1L, 2L, 40L));
        json.put("methods", List.of(inner, inner));

        assertEquals("profile", ProfilingJsonUtils.getString(json, "name"));
        assertEquals(3, ProfilingJsonUtils.getInt(json, "version"));
        assertEquals(0, ProfilingJsonUtils.getInt(json, "missing"));
        assertNull(ProfilingJsonUtils.getString(json, "missing"));
        assertArrayEquals(new long[]{1, 2, 40}, ProfilingJsonUtils.getPrimitiveArray(json, "counts", long[].class));
        // Each element of methods is passed to the mapper, which reads it with getString, so the
        // two entries give two names.
        assertEquals(List.of("m", "m"), ProfilingJsonUtils.getAndMapList(json, "methods", o -> ProfilingJsonUtils.getString(o, "name")));
        assertNull(ProfilingJsonUtils.getAndMapList(json, "missing", o -> o));
    }

    @Test
    void rejectsValuesOfTheWrongType() {
        EconomicMap<String, Object> json = EconomicMap.create();
        // The string "3" is not converted to a number, so getInt fails with ClassCastException.
        json.put("version", "3");
        json.put("counts", List.of("x"));
        assertThrows(ClassCastException.class, () -> ProfilingJsonUtils.getInt(json, "version"));
        // getString takes any object but expects a map, so a list fails with ClassCastException.
        assertThrows(ClassCastException.class, () -> ProfilingJsonUtils.getString(List.of(), "version"));
        // Strings cannot fill an int[], and the test expects IllegalArgumentException for that.
        assertThrows(IllegalArgumentException.class, () -> ProfilingJsonUtils.getPrimitiveArray(json, "counts", int[].class));
    }
}
