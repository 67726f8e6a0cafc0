/*
 * Builds one global numbering shared by every profile loaded through the same instance: types
 * keyed by name, and methods keyed by name plus a signature rewritten to global type ids. For each
 * profile, loadTypes must run before loadMethods, because loadMethods looks up global type ids by
 * name in globalTypes. A new entry gets the map's current size as its id, so ids stay dense from 0
 * in order of first appearance. The two getters list entries in that id order.
 */
package com.oracle.svm.enterprise.profiling.loaders;

import com.oracle.svm.enterprise.profiling.collect.e;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.a;
import com.oracle.svm.enterprise.profiling.metadata.elements.b;
import com.oracle.svm.enterprise.profiling.metadata.elements.c;
import com.oracle.svm.enterprise.profiling.metadata.elements.d;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingBaseProfile;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingNativeImageConfigureProfile;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.graal.compiler.nodes.ProfileData;

/**
 * Class is used for reading profiles on build-time. Types are keyed by name and methods by name
 * and signature, so they are not resolved.
 */
public final class ProfilingDetachedLoader extends ProfilingLoader<Integer, Integer> {

    /**
     * Maps a type name to its global id; once assigned, an id is never changed or removed.
     */
    private final Map<String, Integer> globalTypes = new HashMap<>();
    /**
     * Maps a method key to its global id, numbered independently of the type ids.
     */
    private final Map<ProfilingMethodKey, Integer> globalMethods = new HashMap<>();
    /**
     * Used as the failure handler, so a read, parse or version error in loadProfile0 aborts with
     * its message instead of letting it return null.
     */
    private static final Consumer<String> RUNTIME_EXCEPTION_CONSUMER = (message) -> {
        throw new RuntimeException(message);
    };

    @Override
    public boolean shouldIgnoreProfileVersionCheck() {
        // Returning false means every version mismatch reaches the failure handler, which throws
        // here.
        return false;
    }

    @Override
    public e loadProfile(Path path) {
        return loadProfile0(path, RUNTIME_EXCEPTION_CONSUMER);
    }

    @Override
    public ProfilingBaseProfile newProfile(e collect, ProfileData.ProfileSource profileSource) {
        // profileSource is ignored; each profile is built around this loader, so all of them share
        // its global maps.
        return new ProfilingNativeImageConfigureProfile(this, collect);
    }

    @Override
    public b<d> getGlobalTypes() {
        // Sorting by id gives a stable order; for example {"B"=1, "A"=0} yields A before B.
        return new b<>(
                        sortMapById(globalTypes)
                                        .map(e -> new d(e.getValue(), e.getKey()))
                                        .collect(Collectors.toList())
        );
    }

    @Override
    public b<c> getGlobalMethods() {
        return new b<>(
                        sortMapById(globalMethods)
                                        .map(e -> new c(e.getValue(), e.getKey().methodName, e.getKey().signature))
                                        .collect(Collectors.toList())
        );
    }

    // Maps the profile's type ids to global ids, registering types that were not seen before.
    @Override
    public Map<Integer, Integer> loadTypes(Map<Integer, d> idMapping) {

        // The next fresh id; this works because existing ids are exactly 0 to size-1.
        int id = globalTypes.size();

        Map<Integer, Integer> result = new HashMap<>();

        for (var entry : idMapping.values()) {

            if (!globalTypes.containsKey(entry.getName())) {
                // Example: with globalTypes {"X"=0}, entries named "Y" and "X" map to 1 and 0, and
                // globalTypes becomes {"X"=0, "Y"=1}.
                result.put(entry.ho(), id);
                globalTypes.put(entry.getName(), id++);
            } else {
                result.put(entry.ho(), globalTypes.get(entry.getName()));
            }
        }
        return result;
    }

    @Override
    public Map<Integer, Integer> loadMethods(Map<Integer, d> loadedTypes, Map<Integer, c> metadata) {

        // Same dense numbering as types, starting after the existing methods.
        int id = globalMethods.size();

        Map<Integer, Integer> result = new HashMap<>();

        skip:
        for (c value : metadata.values()) {

            /*
             * Translate the type ids of the signature to global ids. Methods whose signature
             * refers to a type that is not among the loaded types are skipped.
             */
            var signature = value.hp().clone();

            int retId = signature[0];
            if (loadedTypes.containsKey(retId)) {
                String retName = loadedTypes.get(retId).getName();
                // Relies on loadTypes having already registered this name in globalTypes.
                signature[0] = globalTypes.get(retName);
            } else {
                continue;
            }

            int classId = signature[1];
            if (loadedTypes.containsKey(classId)) {
                String className = loadedTypes.get(classId).getName();
                signature[1] = globalTypes.get(className);
            } else {
                continue;
            }

            for (int i = 2; i < signature.length; i++) {
                if (loadedTypes.containsKey(signature[i])) {
                    String name = loadedTypes.get(signature[i]).getName();
                    signature[i] = globalTypes.get(name);
                } else {
                    // A labeled continue, so one unknown parameter drops the whole method, not
                    // just that slot.
                    continue skip;
                }
            }

            var methodName = value.getName();
            ProfilingMethodKey methodKey = new ProfilingMethodKey(methodName, signature);

            // The same name with the same translated signature from another profile collapses onto
            // one global id.
            if (!globalMethods.containsKey(methodKey)) {
                result.put(value.ho(), id);
                globalMethods.put(methodKey, id++);
            } else {
                result.put(value.ho(), globalMethods.get(methodKey));
            }
        }

        return result;
    }

    @Override
    protected BiFunction<Integer, Integer, a<?>> getCodePositionGenerator(com.oracle.svm.enterprise.profiling.metadata.b metadata,
                    byte integerType) {
        // Captures metadata and integerType, so callers only supply the method id and the bci.
        return (methodId, bci) -> metadata.a(methodId, bci, integerType);
    }

    private static <T> Stream<Map.Entry<T, Integer>> sortMapById(Map<T, Integer> mapping) {
        return mapping.entrySet().stream().sorted(Comparator.comparingInt(Map.Entry::getValue));
    }

    /**
     * Record equality would compare the array by identity, so both methods are overridden to
     * compare contents; otherwise equal signatures built in separate calls would never match.
     */
    private record ProfilingMethodKey(String methodName, int[] signature) {
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            ProfilingMethodKey that = (ProfilingMethodKey) o;
            return Objects.equals(methodName, that.methodName) && Arrays.equals(signature, that.signature);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(methodName);
            result = 31 * result + Arrays.hashCode(signature);
            return result;
        }
    }
}
