/*
 * Writes two iprof files whose type and method ids differ, merges them with
 * ProfilingDetachedLoader into one dump, and parses the dump again as a ProfileDocument. Merged
 * type ids are mapped back to names to check that receiver counts of the call at bci 4 add up per
 * type. It also checks that the branch record at bci 9 adds its counts while keeping its keys and
 * values.
 */
package com.oracle.svm.enterprise.profiling.kinds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.enterprise.profiling.collect.ProfileDocument;
import com.oracle.svm.enterprise.profiling.collect.RecordBlock;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingDetachedLoader;

import jdk.graal.compiler.nodes.ProfileData;

/** Branch and virtual-call records of two profiles, decoded, merged and written as one. */
class ProfileKindCodecTest {
    @TempDir Path dir;

    /**
     * Profile text holding only virtual invoke and conditional records, with every other kind
     * array empty.
     */
    private Path profile(String name, String types, String methods, String invokes, String conditionals) throws IOException {
        return Files.writeString(dir.resolve(name), "{\"version\":\"0.4.0\",\"types\":[" + types + "],\"methods\":[" + methods + "],\"monitorProfiles\":[]," +
                        "\"virtualInvokeProfiles\":[" + invokes + "],\"callCountProfiles\":[],\"conditionalProfiles\":[" + conditionals + "],\"samplingProfiles\":[]}");
    }

    private static List<RecordBlock> records(ProfileDocument document, ProfilingKind kind) {
        return document.getRecordsByKind().recordsOf(kind.getCode());
    }

    @Test
    void mergesBranchCountsAndReceiverTypeCounts() throws IOException {
        // In a, the call at 10:4 records Impl (type 3) 6 times and Main (type 2) once, and the
        // branch at 10:9 holds two triples with counts 5 and 2.
        Path a = profile("a.iprof", "{\"id\":1,\"name\":\"void\"},{\"id\":2,\"name\":\"Main\"},{\"id\":3,\"name\":\"Impl\"}",
                        "{\"id\":10,\"name\":\"main\",\"signature\":[1,2]}",
                        "{\"ctx\":\"10:4\",\"records\":[3,6,2,1]}", "{\"ctx\":\"10:9\",\"records\":[0,1,5,1,0,2]}");
        // In b the same names have ids 7, 8 and 9, the call records only Impl, 4 times, and the
        // branch counts are 3 and 4.
        Path b = profile("b.iprof", "{\"id\":7,\"name\":\"Impl\"},{\"id\":8,\"name\":\"void\"},{\"id\":9,\"name\":\"Main\"}",
                        "{\"id\":4,\"name\":\"main\",\"signature\":[8,9]}",
                        "{\"ctx\":\"4:4\",\"records\":[7,4]}", "{\"ctx\":\"4:9\",\"records\":[0,1,3,1,0,4]}");
        ProfilingDetachedLoader loader = new ProfilingDetachedLoader();
        Path merged = dir.resolve("merged.iprof");
        try (OutputStream out = Files.newOutputStream(merged)) {
            // Parses both files, loads them as one profile with source UNKNOWN, and dumps the
            // result to the stream.
            loader.loadProfile(loader.parseProfiles(List.of(a, b)), 0, ProfileData.ProfileSource.UNKNOWN).dump(out);
        }
        ProfileDocument document = new ProfilingDetachedLoader().parseProfile(merged);
        Map<Long, String> typeNames = new HashMap<>();
        // Record values are longs while type ids are ints, so ids are cast to long so that lookups
        // by record value match.
        document.getElementLists().getTypes().forEach(t -> typeNames.put((long) t.getId(), t.getName()));
        // receiver types under the merged ids, counts added per type
        RecordBlock invoke = records(document, ProfilingKind.VIRTUAL_INVOKE).getFirst();
        Map<String, Long> receivers = new HashMap<>();
        for (int i = 0; i < invoke.getRecords().length; i += 2) {
            // Virtual invoke records are pairs of type id and count.
            receivers.put(typeNames.get(invoke.getRecords()[i]), invoke.getRecords()[i + 1]);
        }
        // Impl is 6 + 4 = 10, and Main appears only in a, so it keeps 1.
        assertEquals(Map.of("Impl", 10L, "Main", 1L), receivers);
        // [key, value, count] per branch: only the counts add up
        RecordBlock branch = records(document, ProfilingKind.CONDITIONAL).getFirst();
        // The merged method is written with id 0, so the contexts 10:9 and 4:9 both become 0:9.
        assertEquals("0:9", branch.getCtx());
        // Counts add to 5 + 3 = 8 and 2 + 4 = 6, while the key and value fields 0, 1 and 1, 0 are
        // kept as they were.
        assertArrayEquals(new long[]{0, 1, 8, 1, 0, 6}, branch.getRecords());
    }
}
