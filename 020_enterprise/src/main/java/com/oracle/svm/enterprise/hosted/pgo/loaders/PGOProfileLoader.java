/*
 * Resolves the types and methods named in a loaded profile against the builder's analysis types
 * and methods. Types match by name; methods match by declaring class, name, return type and
 * parameter types. The two-argument constructor stores the name-keyed maps that getGlobalTypes,
 * getGlobalMethods, loadTypes and loadMethods all read, and builds an IdProfilingAdapter from
 * their values when both maps are present. loadMethods calls loadTypes first and uses the
 * resulting id-to-type map to decode each method's signature ids. newProfile wraps a parsed
 * document into a PGOLoadedProfiles bound to this loader and its adapter.
 */
package com.oracle.svm.enterprise.hosted.pgo.loaders;

import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.pgo.adapters.IdProfilingAdapter;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOLoadedProfiles;
import com.oracle.svm.enterprise.profiling.collect.ProfileDocument;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingLoader;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadata;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.FlaggedHostedCodePosition;
import com.oracle.svm.enterprise.profiling.metadata.elements.ElementSet;
import com.oracle.svm.enterprise.profiling.metadata.elements.NamedElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignedElement;
import com.oracle.svm.enterprise.profiling.ProfilingSupport;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingBaseProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jdk.graal.compiler.nodes.ProfileData;

import org.graalvm.collections.Pair;

/**
 * The {@link PGOProfileLoader} loads PGO profiles and resolves their types and methods against the
 * analysis types and methods.
 */
public final class PGOProfileLoader extends ProfilingLoader<AnalysisType, AnalysisMethod> {

    /**
     * Handed to parseProfile0, so any message it reports is raised through UserError.abort.
     */
    private static final Consumer<String> abortAction = message -> UserError.abort(message);

    /**
     * Adapter over the known types and methods; null if either map is missing.
     */
    private final IdProfilingAdapter adapter;

    private final Map<String, AnalysisType> typesByName;
    private final Map<String, AnalysisMethod> methodsByName;

    /**
     * Leaves both maps and the adapter null. The methods that read typesByName or methodsByName
     * directly need the other constructor with non-null maps.
     */
    public PGOProfileLoader() {
        this(null, null);
    }

    public PGOProfileLoader(Map<String, AnalysisType> typesByName, Map<String, AnalysisMethod> methodsByName) {
        this.typesByName = typesByName;
        this.methodsByName = methodsByName;
        if (typesByName != null && methodsByName != null) {
            this.adapter = new IdProfilingAdapter(typesByName.values(), methodsByName.values());
        } else {
            this.adapter = null;
        }
    }

    @Override
    public boolean shouldIgnoreProfileVersionCheck() {
        return PGOFeature.PGOOptions.PGOIgnoreVersionCheck.getValue();
    }

    @Override
    public ProfileDocument parseProfile(Path path) {
        return parseProfile0(path, abortAction);
    }

    @Override
    public ProfilingBaseProfile newProfile(ProfileDocument doc, ProfileData.ProfileSource source) {
        // The adapter passed here is null whenever either map was missing at construction.
        return new PGOLoadedProfiles(this, doc, this.adapter, source);
    }

    @Override
    public ElementSet<NamedElement> getGlobalTypes() {
        // Lists every type in typesByName, not only reachable ones, each as a NamedElement of its
        // analysis id and name.
        List<NamedElement> list = typesByName.values().stream().map(t ->
                new NamedElement(t.getId(), t.getName())
        ).collect(Collectors.toList());
        return new ElementSet<>(list);
    }

    @Override
    public ElementSet<SignedElement> getGlobalMethods() {
        return new ElementSet<>(methodsByName.values().stream().map(m -> {
            AnalysisType mType = m.getDeclaringClass();
            ResolvedSignature<AnalysisType> signature = m.getSignature();
            // Parameter types are turned into ids through ProfilingSupport.getTypeId, as are the
            // return type and declaring class below, so each SignedElement stores ids rather than
            // type objects.
            int[] args = signature.toParameterList(null).stream().mapToInt(ProfilingSupport::getTypeId).toArray();
            int returnType = ProfilingSupport.getTypeId(signature.getReturnType());

            return new SignedElement(m.getId(), m.getName(), ProfilingSupport.getTypeId(mType), returnType, args);
        }).collect(Collectors.toList()));
    }

    @Override
    public Map<Integer, AnalysisType> loadTypes(Map<Integer, NamedElement> types) {
        // A name with no analysis type yields a pair whose right side is null, which equals the
        // left-only pair. The filter drops such pairs before toMap, which rejects null values. A
        // repeated profile id would make toMap throw IllegalStateException.
        return types.values().stream()
                .map(e -> Pair.create(e.getId(), typesByName.get(e.getName())))
                .filter(s -> !s.equals(Pair.createLeft(s.getLeft())))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    @Override
    public Map<Integer, AnalysisMethod> loadMethods(Map<Integer, NamedElement> types, Map<Integer, SignedElement> methods) {
        // resolve the profile's type ids to analysis types
        Map<Integer, AnalysisType> finalReplacementTypes = loadTypes(types);

        // Only methods the analysis marked invoked or reachable become candidates. Grouping by
        // declaring class and name keeps overloads together, to be told apart by signature below.
        Map<Pair<AnalysisType, String>, List<AnalysisMethod>> methodsGrouping = methodsByName.values().stream()
                .filter(m -> m.isInvoked() || m.isReachable())
                .collect(Collectors.groupingBy(m -> Pair.create(m.getDeclaringClass(), m.getName())));

        // toMap cannot hold null values, so each profile method id first maps to an Optional, and
        // the empty ones are dropped at the end.
        Map<Integer, Optional<AnalysisMethod>> collect = methods.values().stream()
                .collect(Collectors.toMap(NamedElement::getId, m -> {
                    // The signature is read as the declaring type id at 0, the return type id at 1
                    // and parameter type ids from 2 on. For example, {5, 7, 9, 9} is a method of
                    // type 5 returning type 7, with two parameters of type 9.
                    int[] signature = m.getSignature();
                    AnalysisType newClass = finalReplacementTypes.get(signature[0]);
                    if (newClass == null) {
                        return Optional.empty();
                    }

                    List<AnalysisMethod> methodList = methodsGrouping.get(Pair.create(newClass, m.getName()));
                    if (methodList == null) {
                        return Optional.empty();
                    }

                    // check the return type
                    AnalysisType returnType = finalReplacementTypes.get(signature[1]);
                    // check the parameters
                    int size = signature.length - 2;
                    // The first candidate whose return type and parameters match wins. If
                    // signature[1] did not resolve, returnType is null, no candidate's return type
                    // equals it, and the method is dropped.
                    for (AnalysisMethod method : methodList) {
                        ResolvedSignature<AnalysisType> methodSign = method.getSignature();
                        if (!methodSign.getReturnType().equals(returnType)) {
                            continue;
                        }

                        // For {5, 7, 9, 9}, size is 2, so only candidates reporting exactly two
                        // parameters go on to matchParameterTypes.
                        int allParameters = methodSign.getParameterCount(false);
                        if ((allParameters != size) || !matchParameterTypes(method, allParameters, signature, finalReplacementTypes)) {
                            continue;
                        }

                        return Optional.of(method);
                    }

                    return Optional.empty();
                }));

        // Keeps only the resolved methods, so profile ids with no match are simply absent from the
        // result.
        return collect.entrySet().stream()
                .filter(e -> e.getValue().isPresent())
                .collect(Collectors.toMap(Map.Entry::getKey, s -> s.getValue().get()));
    }

    @Override
    protected BiFunction<AnalysisMethod, Integer, CodePosition2<?>> getCodePositionGenerator(ProfilingMetadata metadata, final byte flags) {
        // Every code position built through this generator carries the flags byte captured here,
        // together with the method and bytecode index.
        return (m, bci) -> new FlaggedHostedCodePosition(m, bci, flags);
    }

    private static boolean matchParameterTypes(AnalysisMethod newMethod, int size, int[] signature, Map<Integer, AnalysisType> replacementTypes) {
        // Parameter j is compared with signature[j + 2], skipping the declaring and return ids. An
        // id missing from replacementTypes gives null, which no parameter type equals, so the
        // candidate fails to match.
        for (int j = 0; j < size; j++) {
            AnalysisType paramType = newMethod.getSignature().getParameterType(j);
            if (!paramType.equals(replacementTypes.get(signature[j + 2]))) {
                return false;
            }
        }

        return true;
    }
}
