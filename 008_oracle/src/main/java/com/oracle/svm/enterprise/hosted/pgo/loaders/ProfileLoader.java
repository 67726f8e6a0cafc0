/*
 * Links recorded profiles to the types and methods of the points-to analysis. The name maps given
 * at construction serve both directions. The image's types and methods are written out as
 * id-tagged metadata elements. Elements read back from a profile are mapped from their ids to
 * analysis types and methods by name and signature, and elements that match nothing are dropped.
 * Loading goes through the inherited loader with a handler that aborts the build, and new lookups
 * share this loader's adapter.
 */
package com.oracle.svm.enterprise.hosted.pgo.loaders;

import com.oracle.graal.pointsto.infrastructure.WrappedSignature;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.pgo.adapters.PGOProfileAdapter;
import com.oracle.svm.enterprise.hosted.pgo.profiles.MetadataProfilesLookup;
import com.oracle.svm.enterprise.profiling.collect.ProfileCollector;
import com.oracle.svm.enterprise.profiling.ContextUtils;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingLoader;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePositionKey;
import com.oracle.svm.enterprise.profiling.metadata.elements.ElementList;
import com.oracle.svm.enterprise.profiling.metadata.elements.MethodElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.MetadataElement;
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
     * Any load error stops the image build as a user error instead of being skipped.
     */
    private static final Consumer<String> errorHandler = s -> UserError.abort(s);
    private final PGOProfileAdapter adapter;
    private final Map<String, AnalysisType> typesByName;
    private final Map<String, AnalysisMethod> methodsByName;


    /**
     * The maps are stored as given, and the adapter is built over their values, so the adapter and
     * the name matching below see the same types and methods.
     */
    public ProfileLoader(final Map<String, AnalysisType> typesByName, final Map<String, AnalysisMethod> methodsByName) {
        this.typesByName = typesByName;
        this.methodsByName = methodsByName;
        adapter = new PGOProfileAdapter(typesByName.values(), methodsByName.values());
    }

    @Override
    public ProfileCollector loadProfile(final Path path) {
        return loadProfile0(path, errorHandler);
    }

    @Override
    public ProfilingBaseProfile newProfile(final ProfileCollector collector, final ProfileData.ProfileSource defaultSources) {
        return new MetadataProfilesLookup(this, collector, adapter, defaultSources);
    }

    @Override
    public ElementList<MetadataElement> getGlobalTypes() {
        final List<MetadataElement> types = typesByName.values().stream()
                .map(type -> new MetadataElement(type.getId(), type.getName())).collect(Collectors.toList());
        return new ElementList<>(types);
    }

    @Override
    public ElementList<MethodElement> getGlobalMethods() {
        // Each method is written as its own id and name, then the ids of its declaring class,
        // return type and parameter types, all resolved against the declaring class; loadMethods
        // reads the type ids back in that same order.
        final List<MethodElement> methods = methodsByName.values().stream().map(method -> {
            final AnalysisType classtype = method.getDeclaringClass();
            final WrappedSignature signature = method.getSignature();
            // toParameterTypes(null) leaves out the receiver, which agrees with
            // getParameterCount(false) used when matching on load.
            final int[] parameters = Arrays.stream(signature.toParameterTypes(null))
                    .map(type -> type.resolve(classtype)).mapToInt(ContextUtils::getTypeId).toArray();
            final int ret = ContextUtils.getTypeId(signature.getReturnType(classtype).resolve(classtype));
            return new MethodElement(method.getId(), method.getName(),
                    ContextUtils.getTypeId(classtype), ret, parameters);
        }).collect(Collectors.toList());
        return new ElementList<>(methods);
    }

    /**
     * Pair.createLeft gives a pair whose right side is null, so the filter removes pairs whose
     * name lookup failed; Collectors.toMap throws if two kept elements share an id.
     */
    @Override
    public Map<Integer, AnalysisType> loadTypes(final Map<Integer, MetadataElement> elements) {
        // entries whose type name is not known here are dropped
        return elements.values().stream()
                .map(element -> Pair.create(element.getId(), typesByName.get(element.getName())))
                .filter(pair -> !pair.equals(Pair.createLeft(pair.getLeft())))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    /**
     * A profile method matches an invoked or reachable method with the same declaring class, name,
     * return type, receiver-less parameter count and parameter types; the first such candidate
     * wins, and elements with no match are left out of the result.
     */
    @Override
    public Map<Integer, AnalysisMethod> loadMethods(
            final Map<Integer, MetadataElement> typeElements,
            final Map<Integer, MethodElement> methodElements
    ) {
        final Map<Integer, AnalysisType> types = loadTypes(typeElements);
        // Grouping once by declaring class and name means each element only scans methods that
        // share both.
        final Map<Pair<AnalysisType, /* name */String>, List<AnalysisMethod>> jvmciMethods = methodsByName.values()
                .stream().filter(method -> method.isInvoked() || method.isReachable()).collect(Collectors.groupingBy(method -> Pair.create(method.getDeclaringClass(), method.getName())));
        return methodElements.values().stream().collect(Collectors.toMap(MetadataElement::getId, element -> {
            // type ids: declaring class, return type, then the parameter types
            final int[] elements = element.getTypeIds();
            // At least two type ids are assumed: for ids {5, 7, 9}, 5 is the declaring class, 7
            // the return type and 9 the single parameter, so parameterCount is 1.
            final AnalysisType declaringClass = types.get(elements[0]);
            if (declaringClass == null) {
                return Optional.empty();
            }

            final List<AnalysisMethod> potentialMethods = jvmciMethods.get(Pair.create(declaringClass, element.getName()));
            if (potentialMethods == null) {
                return Optional.empty();
            }

            // An unknown return type id gives null here, which equals no signature type, so the
            // element finds no method.
            final AnalysisType returnType = types.get(elements[1]);
            final int parameterCount = elements.length - 2;
            for (AnalysisMethod method : potentialMethods) {
                if (!method.getSignature().getReturnType(null).equals(returnType)) {
                    continue;
                }

                final int cnt = method.getSignature().getParameterCount(false);
                if (cnt != parameterCount) {
                    continue;
                }
                if (!matchesParameterTypes(method, cnt, elements, types)) {
                    continue;
                }

                return Optional.of(method);
            }
            return Optional.empty();
        })).entrySet().stream().filter(entry -> entry.getValue().isPresent())
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get()));
    }

    @Override
    protected BiFunction<AnalysisMethod, Integer, CodePosition<?>> getCodePositionGenerator(final MetadataBuilder builder, final byte kind) {
        // Positions are keyed by method, bytecode index and the record kind passed in.
        return (method, bci) -> new CodePositionKey(method, bci, kind);
    }

    private static boolean matchesParameterTypes(
            final AnalysisMethod jvmciMethod,
            final int count,
            final int[] elements,
            final Map<Integer, AnalysisType> types
    ) {
        for (int c = 0; c < count; c++) {
            // Parameter c sits at c + 2, after the declaring class and return type; an id unknown
            // here maps to null and fails the match.
            if (!jvmciMethod.getSignature().getParameterType(c, null).equals(types.get(elements[c + 2]))) {
                return false;
            }
        }
        return true;
    }
}
