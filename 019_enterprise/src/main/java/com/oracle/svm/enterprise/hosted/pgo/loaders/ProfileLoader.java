/*
 * Resolves profile files against the analysis universe of the image being built. It exposes the
 * image's types and methods as profile elements with ids, names and type-id signatures. It also
 * maps a profile's type and method ids back to analysis elements by name and then by signature.
 * The maps given to the constructor also seed the `ProfileIdAdapter` handed to every `PGOProfile`
 * it creates. Errors reported while reading a single profile abort the build.
 */
package com.oracle.svm.enterprise.hosted.pgo.loaders;

import com.oracle.graal.pointsto.infrastructure.WrappedSignature;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.pgo.adapters.ProfileIdAdapter;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfile;
import com.oracle.svm.enterprise.profiling.ProfileNodeFactory;
import com.oracle.svm.enterprise.profiling.collect.CollectedProfile;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingLoader;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePositionKey;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.MethodKindPositionKey;
import com.oracle.svm.enterprise.profiling.metadata.elements.BaseElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.ElementSet;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignatureElement;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingBaseProfile;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.nodes.ProfileData;

public final class ProfileLoader extends ProfilingLoader<AnalysisType, AnalysisMethod> {

    /**
     * Every error message reported through this consumer becomes a user-facing build abort with
     * that message.
     */
    private static final Consumer<String> abortOnError = (e) -> {
        throw UserError.abort(e);
    };
    private final ProfileIdAdapter adapter;
    private final Map<String, AnalysisType> typesByName;
    private final Map<String, AnalysisMethod> methodsById;

    public ProfileLoader(Map<String, AnalysisType> typesByName, Map<String, AnalysisMethod> methodsById) {
        this.typesByName = typesByName;
        this.methodsById = methodsById;
        this.adapter = new ProfileIdAdapter(typesByName.values(), methodsById.values());
    }

    @Override
    public CollectedProfile loadProfile(Path profile) {
        return loadProfile0(profile, abortOnError);
    }

    @Override
    public ProfilingBaseProfile newProfile(CollectedProfile profile, ProfileData.ProfileSource defaultSource) {
        return new PGOProfile(this, profile, adapter, defaultSource);
    }

    @Override
    public ElementSet<BaseElement> getGlobalTypes() {
        // Each type becomes a `BaseElement` holding its analysis id and name, the same name that
        // `loadTypes` matches against.
        return new ElementSet<>(typesByName.values().stream().map(e -> new BaseElement(e.getId(), e.getName())).collect(Collectors.toList()));
    }

    @Override
    public ElementSet<SignatureElement> getGlobalMethods() {
        return new ElementSet<>(methodsById.values().stream().map(e -> {
            AnalysisType declaringClass = e.getDeclaringClass();
            WrappedSignature signature = e.getSignature();
            // In JVMCI, passing null to `toParameterTypes` leaves out the receiver, which matches
            // `getParameterCount(false)` in `loadMethods`. Each parameter type is resolved against
            // the declaring class before its id is taken.
            int[] parameterTypeIds = Arrays.stream(signature.toParameterTypes(null)).map(t -> t.resolve(declaringClass)).mapToInt(ProfileNodeFactory::getTypeId)
                    .toArray();
            int returnTypeId = ProfileNodeFactory.getTypeId(signature.getReturnType(declaringClass).resolve(declaringClass));
            return new SignatureElement(e.getId(), e.getName(),
                    ProfileNodeFactory.getTypeId(declaringClass),
                    returnTypeId,
                    parameterTypeIds);
        }).collect(Collectors.toList()));
    }

    /**
     * A name-lookup miss gives a pair equal to `Pair.createLeft(id)` with a null right side. These
     * are filtered out before `toMap`, which does not accept null values.
     */
    @Override
    public Map<Integer, AnalysisType> loadTypes(Map<Integer, BaseElement> elements) {
        /* Entries whose type name is unknown in this image are dropped. */
        return elements.values().stream().map(e -> Pair.create(e.getId(), typesByName.get(e.getName()))).filter(e -> !e.equals(Pair.createLeft(e.getLeft())))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    @Override
    public Map<Integer, AnalysisMethod> loadMethods(Map<Integer, BaseElement> types, Map<Integer, SignatureElement> methods) {
        // Types are resolved first so that ids inside method signatures can be turned into
        // analysis types.
        Map<Integer, AnalysisType> typeIdsToTypes = loadTypes(types);
        // Only invoked or reachable methods are candidates. Grouping by declaring class and name
        // puts every overload of a method in one list.
        Map<Pair<AnalysisType, String>, List<AnalysisMethod>> methodsByTypeAndName = methodsById.values().stream().filter(e -> e.isInvoked() || e.isReachable()).collect(Collectors.groupingBy(e -> {
            return Pair.create(e.getDeclaringClass(), e.getName());
        }));
        // Each entry first maps to an `Optional` because `toMap` rejects null values, and empty
        // results are dropped at the end. The returned map therefore holds only methods that
        // resolved.
        return methods.values().stream().collect(Collectors.toMap(BaseElement::getId, e -> {
            /* Signature layout: declaring type id, return type id, then parameter type ids. */
            int[] signature = e.getSignature();
            AnalysisType declaringClass = (AnalysisType) typeIdsToTypes.get(signature[0]);
            if (declaringClass == null) {
                return Optional.<AnalysisMethod>empty();
            }
            List<AnalysisMethod> methodsCandidates = (List<AnalysisMethod>) methodsByTypeAndName.get(Pair.<AnalysisType, String>create(declaringClass, e.getName()));
            if (methodsCandidates == null) {
                return Optional.<AnalysisMethod>empty();
            }
            // An unknown return-type id gives null here, so no candidate's return type can match
            // it.
            AnalysisType returnTypeType = typeIdsToTypes.get(signature[1]);
            // For example, a signature array of [7, 3, 12, 12] means declaring type 7, return type
            // 3 and two parameters of type 12.
            int parameterCount = signature.length - 2;
            for (AnalysisMethod m : methodsCandidates) {
                // Candidates are tried in list order, and the first one that matches return type,
                // parameter count and every parameter type wins.
                if (!m.getSignature().getReturnType(null).equals(returnTypeType)) {
                    continue;
                }
                int mParameterCount = m.getSignature().getParameterCount(false);
                if (mParameterCount != parameterCount) {
                    continue;
                }
                if (!matchesParameterTypes(m, mParameterCount, signature, typeIdsToTypes)) {
                    continue;
                }
                return Optional.of(m);
            }
            return Optional.empty();
        })).entrySet().stream().filter(e -> e.getValue().isPresent()).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get()));
    }

    @Override
    protected BiFunction<AnalysisMethod, Integer, CodePositionKey<?>> getCodePositionGenerator(MetadataBuilder builder, final byte methodKind) {
        // The builder is not used. Each key records the method, the position and the method kind
        // captured from this call.
        return (m, p) -> new MethodKindPositionKey(m, p, methodKind);
    }

    /**
     * Parameter `i` is compared with the type for `signature[2 + i]`. An id missing from `types`
     * gives null, and that comparison fails.
     */
    private static boolean matchesParameterTypes(AnalysisMethod m, int len, int[] signature, Map<Integer, AnalysisType> types) {
        for (int i = 0; i < len; i++) {
            if (!m.getSignature().getParameterType(i, null).equals(types.get(signature[2 + i]))) {
                return false;
            }
        }
        return true;
    }
}
