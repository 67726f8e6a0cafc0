/*
 * Sets up profile collection when the collect option is on and, after compilation, records which
 * methods and types the profiling points refer to. Before analysis it registers the profiling
 * intrinsics and foreign calls and adds startup and shutdown hooks from the instrumentation
 * support; after analysis it finalizes the profiles. After compilation each point identifier is
 * split into context entries and mapped to hosted methods by analysis id, those methods and every
 * type they mention plus all reachable, instantiated or word types become id-to-name entries, and
 * the entry lists are trimmed. With the option off every callback does nothing and no feature is
 * required.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.PGOProfiles;
import com.oracle.graal.enterprise.instrumentation.InstrumentationNodeFactory;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.enterprise.hosted.aotprofiling.ProfilingFeature;
import com.oracle.svm.enterprise.hosted.aotprofiling.ProfilingNodeFactory;
import com.oracle.svm.enterprise.pgocounters.PgoInstrumentationSupport;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.word.WordBase;

@AutomaticFeature
public class ProfileCollectionFeature implements Feature {

    /**
     * Checked by every callback, so each one does nothing when collection is off.
     */
    private static Boolean isCollectionEnabled() {
        return ProfilingFeature.ProfilingOptions.ProfilesCollect.getValue();
    }

    static final String profileExtension = ".iprof";

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // The profiling feature is only pulled in when collection is on.
        if (isCollectionEnabled()) {
            return Collections.singletonList(ProfilingFeature.class);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        if (isCollectionEnabled()) {
            ProfilingNodeFactory rootProfilingNodeFactory = (ProfilingNodeFactory) ImageSingletons.lookup(ProfilingNodeFactory.class);
            // EE: Profiling intrinsics
            rootProfilingNodeFactory.registerIntrinsics();
            // EE: Profiling foreign calls
            rootProfilingNodeFactory.registerForeignCalls();
            // These hooks are added to the image's runtime support, so the shutdown hook and the
            // periodic dump task run in the built image rather than during the build.
            RuntimeSupport.getRuntimeSupport().addShutdownHook(PgoInstrumentationSupport.instance().shutdownHook());
            RuntimeSupport.getRuntimeSupport().addStartupHook(PgoInstrumentationSupport.instance().periodicDumpTask());
        }
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        if (isCollectionEnabled()) {
            ((ProfilingNodeFactory) ImageSingletons.lookup(ProfilingNodeFactory.class)).finalizeProfiles();
        }
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        if (isCollectionEnabled()) {
            PgoInstrumentationSupport pgoInstrumentationSupport = PgoInstrumentationSupport.instance();
            HostedUniverse universe = ((FeatureImpl.AfterCompilationAccessImpl) access).getUniverse();
            Set<HostedMethod> referencedMethods = methodsForPointIds(universe,
                    pgoInstrumentationSupport.allPointsIdentifiers());
            // Method entries are added first because the type set is derived from the referenced
            // methods' signatures.
            pgoInstrumentationSupport.methodEntries(false).addAll(toMethodEntries(pgoInstrumentationSupport, referencedMethods));
            Set<HostedType> referencedTypes = collectReferencedTypes(universe, referencedMethods);
            pgoInstrumentationSupport.typeEntries(false).addAll(toTypeEntries(pgoInstrumentationSupport, referencedTypes));
            pgoInstrumentationSupport.trimEntryLists();
        }
    }

    private static Set<HostedMethod> methodsForPointIds(HostedUniverse universe,
                                                        Set<String> ids) {
        // Keyed by the wrapped analysis method's id, the number that resolveMethods reads from
        // point identifiers; a repeated id would make toMap throw.
        Map<Integer, HostedMethod> methodsById = universe.getMethods().stream().collect(Collectors.toMap(k -> k.getWrapped().getId(), k -> k));
        return resolveMethods(methodsById, ids);
    }

    private static Set<HostedMethod> resolveMethods(Map<Integer, HostedMethod> methodsById, Set<String> pointIds) {
        // Every entry of every context contributes its method id, not just one method per point.
        return pointIds.stream()
                .flatMap(id -> Arrays.stream(InstrumentationNodeFactory.splitContextEntries(id)).map(InstrumentationNodeFactory::parseContextEntry))
                .map(p -> methodsById.get(p.getLeft()))
                .collect(Collectors.toSet());
    }

    private static List<PGOProfiles.MethodEntry> toMethodEntries(InstrumentationSupport instr,
                                                                 Set<? extends ResolvedJavaMethod> methods) {
        return methods.stream().map(m -> {
            ResolvedJavaType holder = m.getDeclaringClass();
            // Parameter and return types are resolved against the declaring class before they are
            // given type ids.
            int[] parameterIDs = Arrays.stream(m.getSignature().toParameterTypes(null))
                    .map(t -> t.resolve(holder))
                    .mapToInt(instr::getTypeID)
                    .toArray();
            int returnTypeID = instr.getTypeID(m.getSignature().getReturnType(holder).resolve(holder));
            return new PGOProfiles.MethodEntry(instr.getMethodID(m),
                    // currently only the declared method name
                    m.getName(),
                    instr.getTypeID(holder),
                    returnTypeID,
                    parameterIDs);
        }).collect(Collectors.toList());
    }

    /**
     * Returns the union of the types the methods mention (declaring, return and parameter types)
     * and every type that is reachable, instantiated or a WordBase; the set removes duplicates.
     */
    private static Set<HostedType> collectReferencedTypes(HostedUniverse universe, Set<HostedMethod> referencedMethods) {
        Set<HostedType> referencedTypes = referencedMethods.stream().flatMap(m -> {
            HostedType holder = m.getDeclaringClass();
            return Stream.concat(
                    // holder and return type
                    Stream.of(holder, (HostedType) m.getSignature().getReturnType(holder).resolve(holder)),
                    // parameter types
                    Arrays.stream(m.getSignature().toParameterTypes(null)).map(t -> (HostedType) t.resolve(holder)));
        }).collect(Collectors.toSet());
        Set<HostedType> reachableTypes = universe.getTypes().stream()
                .filter(t -> t.getWrapped().isReachable() || t.isInstantiated() || t instanceof WordBase)
                .collect(Collectors.toSet());
        reachableTypes.addAll(referencedTypes);
        return reachableTypes;
    }

    private static List<PGOProfiles.TypeEntry> toTypeEntries(InstrumentationSupport instr,
                                                             Set<HostedType> referencedTypes) {
        // Each entry pairs the instrumentation's type id with the class name that PGOFeature later
        // matches against reachable types.
        return referencedTypes.stream().map(e -> new PGOProfiles.TypeEntry(instr.getTypeID(e),
                e.toClassName())).collect(Collectors.toList());
    }

}
