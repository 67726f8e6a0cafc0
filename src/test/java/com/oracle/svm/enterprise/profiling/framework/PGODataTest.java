/*
 * Builds PGOData from iprof files written to a temporary directory and checks two cases. In the
 * first, profiles that number the same types and methods differently are merged onto one set of
 * ids, with sample and call counts added per calling context, and a dump of the merge parses back
 * to the same counts. In the second, virtual call receiver records keep each type paired with its
 * own count when a receiver type is missing from the build's universe. Contexts are compared
 * through method names, because merging changes ids.
 */
package com.oracle.svm.enterprise.profiling.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.loaders.IprofContent;

class PGODataTest {
    @TempDir Path dir;

    /**
     * Writes a profile with no virtual invoke records, where each other argument is the
     * comma-joined JSON body of its array.
     */
    private Path profile(String name, String types, String methods, String callCounts, String samples) throws IOException {
        return profile(name, types, methods, "", callCounts, samples);
    }

    /**
     * Every kind array is present in the written text, with the monitor and conditional arrays
     * left empty; the version is 0.4.0.
     */
    private Path profile(String name, String types, String methods, String virtualInvokes, String callCounts, String samples) throws IOException {
        return Files.writeString(dir.resolve(name), "{\"version\":\"0.4.0\",\"types\":[" + types + "],\"methods\":[" + methods + "],\"monitorProfiles\":[]," +
                        "\"virtualInvokeProfiles\":[" + virtualInvokes + "],\"callCountProfiles\":[" + callCounts + "],\"conditionalProfiles\":[],\"samplingProfiles\":[" + samples + "]}");
    }

    private static IprofContent parse(Path path) {
        // Any reported parse error fails the test at once instead of being collected.
        return IprofContent.parseFromIprof(path, message -> fail(message), false, List.of());
    }

    /** Contexts by method names, callee first, for example "work:3<main:7". */
    private static String names(CallingContext context, Map<Integer, String> methodNames) {
        StringBuilder sb = new StringBuilder();
        // Frames are joined callee first with "<". So work at bci 3 called from main at bci 7
        // gives "work:3<main:7", which no longer depends on method ids.
        context.traverseFromCallee(cp -> sb.append(sb.isEmpty() ? "" : "<").append(methodNames.get(cp.methodID())).append(':').append(cp.bci()));
        return sb.toString();
    }

    @Test
    void mergesTwoProfilesOfTheSameMethodsUnderOtherIds() throws IOException {
        // The same methods main and work, numbered differently in each file.
        IprofContent a = parse(profile("a.iprof", "{\"id\":1,\"name\":\"void\"},{\"id\":2,\"name\":\"Main\"}",
                        "{\"id\":10,\"name\":\"main\",\"signature\":[1,2]},{\"id\":11,\"name\":\"work\",\"signature\":[1,2]}",
                        "{\"ctx\":\"10:0\",\"records\":[5]},{\"ctx\":\"11:3<10:7\",\"records\":[2]}",
                        "{\"ctx\":\"11:3<10:7\",\"records\":[4]}"));
        // File b lists work and main as 3 and 4 and swaps the type ids, so ids alone cannot line
        // the two files up.
        IprofContent b = parse(profile("b.iprof", "{\"id\":7,\"name\":\"Main\"},{\"id\":8,\"name\":\"void\"}",
                        "{\"id\":3,\"name\":\"work\",\"signature\":[8,7]},{\"id\":4,\"name\":\"main\",\"signature\":[8,7]}",
                        "{\"ctx\":\"4:0\",\"records\":[1]},{\"ctx\":\"3:3<4:7\",\"records\":[40]}",
                        "{\"ctx\":\"3:3<4:7\",\"records\":[6]},{\"ctx\":\"4:0\",\"records\":[1]}"));

        PGOData merged = new PGOData.Builder(List.of(a, b)).build();

        Map<Integer, String> methodNames = new HashMap<>();
        for (ProfilingMethod method : merged.metadata().methods()) {
            methodNames.put(method.id(), method.name());
        }
        assertEquals(2, methodNames.size(), methodNames.toString());
        Map<String, Long> samples = new HashMap<>();
        merged.samplingData().samples().topDown((context, count) -> {
            // Zero counts are skipped, so only contexts that were sampled appear in the map.
            if (count > 0) {
                samples.put(names(context, methodNames), count);
            }
        });
        // Samples add across files: work:3<main:7 has 4 + 6 = 10, and main:0 has only b's 1.
        assertEquals(Map.of("work:3<main:7", 10L, "main:0", 1L), samples);

        Path out = dir.resolve("merged.iprof");
        // Dumps with an identity id mapping, then parses the dump as a new file to check that the
        // counts survive writing.
        ProfileDumper.dumpToFile(ProfileDumper.createDefault(merged, id -> id, false), out, false);
        IprofContent back = parse(out);
        Map<Integer, String> backNames = new HashMap<>();
        back.idToProfilingMethod().forEach((id, method) -> backNames.put(id, method.name()));
        Map<String, Long> counts = new HashMap<>();
        back.content().get("callCountProfiles").forEach((context, records) -> counts.put(names(context, backNames), records[0]));
        // Call counts add the same way: main:0 is 5 + 1 = 6, and work:3<main:7 is 2 + 40 = 42.
        assertEquals(Map.of("main:0", 6L, "work:3<main:7", 42L), counts);
    }

    /**
     * Mocked type that answers only its id and class name; any other call returns Mockito's
     * default.
     */
    private static AnalysisType type(int id, String name) {
        AnalysisType type = mock(AnalysisType.class);
        when(type.getId()).thenReturn(id);
        when(type.toClassName()).thenReturn(name);
        return type;
    }

    @Test
    void pairsReceiverTypesWithTheirCountsWhenOneIsNotInTheUniverse() throws IOException {
        // Receiver Gone is not in the build's universe; Impl, seen 5 times, is.
        IprofContent iprof = parse(profile("v.iprof", "{\"id\":1,\"name\":\"Main\"},{\"id\":2,\"name\":\"void\"},{\"id\":3,\"name\":\"Impl\"},{\"id\":4,\"name\":\"Gone\"}",
                        "{\"id\":10,\"name\":\"main\",\"signature\":[1,2]}", "{\"ctx\":\"10:4\",\"records\":[4,7,3,5]}", "", ""));
        // Only Main, void and Impl become universe types, and Gone, type 4, is left out. The
        // record [4, 7, 3, 5] holds pairs of type id and count: Gone seen 7 times and Impl seen 5
        // times.
        AnalysisType main = type(1, "Main");
        AnalysisType voidType = type(2, "void");
        AnalysisType impl = type(3, "Impl");
        AnalysisMethod mainMethod = mock(AnalysisMethod.class);
        when(mainMethod.getId()).thenReturn(10);
        when(mainMethod.getName()).thenReturn("main");
        when(mainMethod.getDeclaringClass()).thenReturn(main);
        // The mocked method mirrors method 10 in the file: it is named main, declared in Main, and
        // has no parameters and a void return.
        when(mainMethod.getSignature()).thenReturn(ResolvedSignature.fromList(List.of(), voidType));

        PGOData data = new PGOData.Builder(List.of(iprof)).setUniverseTypesAndMethods(List.of(main, voidType, impl), List.of(mainMethod), new HashMap<>(), new HashMap<>())
                        .trackUnmatchedTypes(new HashMap<>()).build();

        Map<Integer, Long> receivers = new HashMap<>();
        // Visits every context in the forest and reads each virtual call payload's receiver type
        // id and total counter from the shared instrumentation storage.
        data.metadata().forest().forEach((cursor, context) -> cursor.forEachPayload(payload -> {
            if (payload instanceof CommonInstrumentationData.VirtualCallPayload call) {
                for (int i = 0; i < call.length(); i++) {
                    receivers.put(call.typeID(data.commonInstrumentationData().storage(), i), call.readTotalCounterValue(data.commonInstrumentationData().storage(), i));
                }
            }
        }));
        // The type missing from the universe is dropped, and Impl keeps its own count 5 rather
        // than Gone's 7.
        assertEquals(Map.of(3, 5L), receivers);
    }
}
