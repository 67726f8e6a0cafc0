/*
 * Adds an instrumentation and sampling profiler to a Native Image build, active only when the old
 * profiling framework is selected together with instrumentation or sampling. The build calls the
 * hooks in its fixed phase order. afterRegistration creates the runtime-profile and metadata
 * singletons. beforeAnalysis adds dump hooks, default entries, four seed calling contexts and the
 * profiling foreign-call roots. beforeCompilation reserves per-type counters and can restrict
 * profiled names to package prefixes. afterCompilation resolves the profiled methods and types
 * into id-based entries and publishes a new metadata view.
 */
package com.oracle.svm.enterprise.hosted.profiling.features;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.common.meta.MethodVariant;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.code.IsolateEnterStub;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.hub.DynamicHubSupport;
import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.pgo.ProfileUtils;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.core.jfr.HasJfrSupport;
import com.oracle.svm.enterprise.profiling.ProfilingSupport;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadata;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.ExtraCodePosition;
import com.oracle.svm.enterprise.profiling.metadata.elements.ElementSet;
import com.oracle.svm.enterprise.profiling.metadata.elements.NamedElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignedElement;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.util.LogUtils;
import com.oracle.svm.util.ReflectionUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class ProfilingFeature implements InternalFeature {

    public static final SubstrateOptions.OptimizationLevel instrumentedOptLevel = SubstrateOptions.OptimizationLevel.O2;

    public static class Options {
        /** The option of 014's ProfilingOptions, which the build keeps for instrumentation. */
        public static final HostedOptionKey<Boolean> ProfilingEnabled = ProfilingOptions.ProfilingEnabled;

        /**
         * The validator runs when the option's value is updated and aborts the build if the option
         * was set explicitly while PGO, instrumentation and sampling are all off.
         */
        public static final HostedOptionKey<Boolean> UseOldProfilingFramework = new HostedOptionKey<Boolean>(false, ((key) -> {

            Boolean pgoInstrumentOption = Options.ProfilingEnabled.getValue();
            Boolean pgoSamplingOption = SamplingOptions.SamplingCollect.getValue();
            // A null value counts as off, so notSet is true when neither option holds
            // Boolean.TRUE.
            boolean notSet = (pgoInstrumentOption == null || !pgoInstrumentOption) && (pgoSamplingOption == null || !pgoSamplingOption);

            if (key.hasBeenSet() && !PGOFeature.isPGOEnabled() && notSet) {
                UserError.abort("Cannot use %s without enabling pgo, profiling or sampling.", key.getName());
            }
        }));

        static final HostedOptionKey<Boolean> ProfilingEnableProfileDumpHooks = ProfilingOptions.ProfilingEnableProfileDumpHooks;

        public static final HostedOptionKey<String> ProfilingPackagePrefixes = ProfilingOptions.ProfilingPackagePrefixes;
    }

    public static class SamplingOptions {

        public static final HostedOptionKey<Boolean> SamplingCollect = ProfilingOptions.ConcealedOptions.SamplingCollect;
    }

    /**
     * An explicit sampling setting overrides instrumentation: with SamplingCollect set to false
     * and ProfilingEnabled true, samplingRequested is false and instrumentationRequested is false
     * too, because the sampling option has been set.
     */
    public static boolean isProfilingRequested() {
        final boolean samplingRequested = SamplingOptions.SamplingCollect.hasBeenSet() && SamplingOptions.SamplingCollect.getValue();
        final boolean instrumentationRequested = !SamplingOptions.SamplingCollect.hasBeenSet() && Options.ProfilingEnabled.getValue();
        return samplingRequested || instrumentationRequested;
    }

    /**
     * An explicit dump-hook setting wins; otherwise profiles are dumped for executables but not
     * for shared libraries.
     */
    public static boolean shouldDumpProfiles() {
        if (Options.ProfilingEnableProfileDumpHooks.hasBeenSet()) {
            return Options.ProfilingEnableProfileDumpHooks.getValue();
        }

        return !SubstrateOptions.SharedLibrary.getValue();
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // Declaring CGlobalDataFeature as required makes the build register it along with this
        // feature and process it first.
        return List.of(CGlobalDataFeature.class);
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        ProfilingSupport.registerForeignCalls(foreignCalls);
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // ProfilingEnabled is checked separately, so instrumentation still activates the feature
        // when isProfilingRequested returns false because sampling was explicitly set to false.
        if (!Options.UseOldProfilingFramework.getValue()) {
            return false;
        }
        return Options.ProfilingEnabled.getValue() || isProfilingRequested();
    }

    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers lowerings, Map<Class<? extends Node>, NodeLoweringProvider<?>> loweringsMap, boolean hosted) {
        // Snippets are installed only for the hosted lowering configuration, not for code compiled
        // at run time.
        if (hosted) {
            ProfilingSupport.installSnippets(options, lowerings, loweringsMap);
        }
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Both singletons are created in the earliest hook, so the later phases can look them up.
        ImageSingletons.add(ProfilingRuntimeProfile.class, new ProfilingRuntimeProfile());
        ImageSingletons.add(ProfilingMetadata.class, new ProfilingMetadata());
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        ProfilingRuntimeProfile profile = ProfilingRuntimeProfile.instance();
        ProfilingMetadata builder = ProfilingRuntimeProfile.metadataBuilder();
        if (shouldDumpProfiles()) {
            RuntimeSupport support = RuntimeSupport.getRuntimeSupport();
            support.addStartupHook(profile.dumpStartupHook());
            support.addShutdownHook(profile.dumpShutdownHook());
        }
        builder.addGlobalType(new NamedElement());
        builder.addGlobalMethod(new SignedElement());

        FeatureImpl.BeforeAnalysisAccessImpl modifiableAccess = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        AnalysisMetaAccess metaAccess = modifiableAccess.getMetaAccess();
        // The iterator hands out four Object methods in this order: hashCode, toString, wait,
        // notify. Each next() call below takes the next one, so the order of those calls decides
        // which method roots which context.
        Iterator<AnalysisMethod> stubs = Stream.of("hashCode", "toString", "wait", "notify")//
                        .map(s -> ReflectionUtil.lookupMethod(Object.class, s)).map(metaAccess::lookupJavaMethod).iterator();

        // placeholder calling contexts rooted at methods of java.lang.Object
        NodeSourcePosition root = new NodeSourcePosition(null, stubs.next(), 0);
        // The hashCode position has no caller. It is registered with plain interning and also
        // serves as the caller of the three contexts that follow.
        builder.addCallingContext(ProfilingSupport.collectCodePositions(root, builder::internPlain), (byte) 0, 0);
        // The toString, wait and notify positions each hang under root, and each uses a different
        // factory: two-element array interning, empty type interning and a zero ExtraCodePosition.
        builder.addCallingContext(ProfilingSupport.collectCodePositions(new NodeSourcePosition(root, stubs.next(), 0),
                        (f, t) -> builder.internArrays(f, t, new int[]{0, 1}, new int[]{0, 1})), (byte) 0, 0);
        builder.addCallingContext(ProfilingSupport.collectCodePositions(new NodeSourcePosition(root, stubs.next(), 0),
                        (f, t) -> builder.internTypes(f, t, new ResolvedJavaType[0])), (byte) 0, 0);
        builder.addCallingContext(ProfilingSupport.collectCodePositions(new NodeSourcePosition(root, stubs.next(), 0),
                        (f, t) -> new ExtraCodePosition(0, 0)), (byte) 0, 0);
        profile.data().registerForAccess();
        // This view holds only the seeded entries. afterCompilation replaces it once the method
        // and type entries exist.
        profile.setMetadata(builder.createView());

        // Each profiling foreign-call target is registered as an analysis root, so the analysis
        // keeps it and it is compiled into the image.
        for (SnippetRuntime.SubstrateForeignCallDescriptor stub : ProfilingSupport.foreignCallDescriptors) {
            modifiableAccess.registerAsRoot((AnalysisMethod) stub.findMethod(metaAccess), true, "Profiling support, registered in " + ProfilingFeature.class, new MethodVariant.MethodVariantKey[0]);
        }
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        ProfilingRuntimeProfile profile = ProfilingRuntimeProfile.instance();
        // beforeCompilation requires its first allocation to land at offset 0, which depends on
        // the data storage being empty at that point.
        profile.reset();
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        DynamicHubSupport dynamicHubSupport = ImageSingletons.lookup(DynamicHubSupport.class);
        int hubCounters = dynamicHubSupport.getMaxTypeId();
        // Each type id gets its own counter, so a non-positive maximum would leave nothing to
        // allocate.
        VMError.guarantee(hubCounters > 0, "Max type ID should be positive.");
        ProfilingRuntimeProfile profile = ProfilingRuntimeProfile.instance();
        int monitorOffset = profile.data().allocate(hubCounters);
        VMError.guarantee(monitorOffset == 0, "The monitor record should be in the beginning of the data storage.");
        ProfilingMetadata builder = ProfilingRuntimeProfile.metadataBuilder();

        // The counters are reserved in all cases, but they are recorded as a monitor only when
        // instrumentation is enabled.
        if (Options.ProfilingEnabled.getValue()) {
            builder.recordMonitor(hubCounters, monitorOffset);
        }
        if (Options.ProfilingPackagePrefixes.hasBeenSet()) {
            // Each comma-separated prefix becomes a list of package segments, e.g.
            // "com.foo,org.bar" gives {[com, foo], [org, bar]}.
            Set<List<String>> listedPrefixes = Arrays.stream(Options.ProfilingPackagePrefixes.getValue().split(",")).map(s -> s.split("\\."))
                            .map(Arrays::asList).collect(Collectors.toSet());
            Set<String> profilable = ((FeatureImpl.BeforeCompilationAccessImpl) access).getUniverse().getTypes().stream()//
                            .filter(t -> matchesPackagePrefixes(t, listedPrefixes))//
                            .map(JavaType::toClassName).collect(Collectors.toSet());
            // The isolate entry stub name is always allowed, whatever prefixes were listed.
            profilable.add(IsolateEnterStub.class.getName());
            builder.addAllowedNames(profilable);
        }
    }

    /**
     * Primitive types and primitive arrays always match. Other types match when their package
     * segments begin with a listed prefix, compared segment by segment: com.foo.baz.Qux matches
     * [com, foo], but com.foobar.X does not.
     */
    private static boolean matchesPackagePrefixes(HostedType t, Set<List<String>> listedPrefixes) {
        if (t.isPrimitive() || (t.isArray() && t.getBaseType().isPrimitive())) {
            return true;
        }
        List<String> packageName = packageParts(t);
        return listedPrefixes.stream().anyMatch(prefix -> hasPrefix(packageName, prefix));
    }

    /**
     * The last dot-separated part is dropped as the simple name. For example, "com.foo.Bar[]"
     * gives [com, foo], and a type in the default package gives an empty list.
     */
    private static List<String> packageParts(HostedType t) {
        String[] parts = t.toJavaName().split("\\.");
        return Arrays.asList(Arrays.copyOf(parts, parts.length - 1));
    }

    /**
     * True when the first suffix.size() elements of string equal suffix. A suffix longer than
     * string never matches.
     */
    private static boolean hasPrefix(List<String> string, List<String> suffix) {
        if (suffix.size() > string.size()) {
            return false;
        }
        return string.subList(0, suffix.size()).equals(suffix);
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        ProfilingMetadata builder = ProfilingRuntimeProfile.metadataBuilder();

        // resolve references
        HostedUniverse universe = ((FeatureImpl.AfterCompilationAccessImpl) access).getUniverse();
        // Types are collected after methods because every type in a profiled method's signature is
        // added to the type set.
        Set<HostedMethod> methods = resolveProfiledMethods(universe, builder.getStackNames());
        Set<HostedType> types = collectProfiledTypes(universe, builder, methods);

        // build entries
        ElementSet<SignedElement> methodData = buildMethodElements(methods);
        ElementSet<NamedElement> typeData = buildTypeElements(types);

        // update metadata
        builder.addGlobalMethods(methodData);
        builder.addGlobalTypes(typeData);
        ProfilingRuntimeProfile profile = ProfilingRuntimeProfile.instance();
        // This view replaces the one published in beforeAnalysis and now includes the global
        // method and type entries.
        profile.setMetadata(builder.createView());
    }

    private static Set<HostedMethod> resolveProfiledMethods(HostedUniverse universe, Set<String> stackNames) {
        Set<HostedMethod> profiledMethods;
        // With JFR support every hosted method is described. Otherwise the map keys hosted methods
        // by their analysis id, and Collectors.toMap throws if two methods share an id.
        if (HasJfrSupport.get()) {
            // retrieve all methods
            profiledMethods = new HashSet<>(universe.getMethods());
        } else {
            // retrieve only methods referenced by the recorded stacks
            Map<Integer, HostedMethod> methodIndex = universe.getMethods().stream()
                            .collect(Collectors.toMap(m -> m.getWrapped().getId(), Function.identity()));
            // Frame ids with no hosted method map to null and are dropped, so a stale or unknown
            // id adds no entry.
            profiledMethods = stackNames.stream().flatMap(sn -> methodsById(sn, methodIndex))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet());
        }
        return profiledMethods;
    }

    private static Stream<HostedMethod> methodsById(String stack, Map<Integer, HostedMethod> methodIndex) {
        // The left part of each parsed frame position is used as the analysis method id.
        return Arrays.stream(ProfilingSupport.splitFrames(stack))//
                        .map(f -> methodIndex.get(ProfilingSupport.parsePosition(f).getLeft()));
    }

    private static ElementSet<SignedElement> buildMethodElements(Set<HostedMethod> methods) {
        return new ElementSet<>(methods.stream()//
                        .map(ProfilingFeature::toSignedElement)//
                        .collect(Collectors.toList()));
    }

    private static Set<HostedType> collectProfiledTypes(HostedUniverse universe, ProfilingMetadata builder, Set<HostedMethod> methods) {
        // The result holds the profilable types that the prefix filter allows, plus every
        // declaring, return and parameter type of a profiled method, even a type the filter
        // rejects.
        Set<HostedType> types = universe.getTypes().stream().filter(t -> ProfileUtils.isProfilable(t.getWrapped())).filter(t -> builder.shouldInclude(t.toClassName())).collect(Collectors.toSet());
        Set<HostedType> referenced = methods.stream().flatMap(ProfilingFeature::methodTypes).collect(Collectors.toSet());
        warnAboutForbiddenTypes(methods, builder);
        types.addAll(referenced);
        return types;
    }

    private static void warnAboutForbiddenTypes(Set<HostedMethod> methods, ProfilingMetadata builder) {
        Map<HostedMethod, Set<String>> forbiddenTypes = new HashMap<>();
        Set<String> suggestedPrefixes = new HashSet<>();
        collectForbiddenTypes(methods, builder, forbiddenTypes, suggestedPrefixes);
        // The warning is logged only if some profiled method uses a type the filter rejects.
        if (!forbiddenTypes.isEmpty()) {
            StringBuilder sb = new StringBuilder()//
                            .append("Incomplete partial profiling. We profile forbidden types (types that do not match the profiling package prefixes):")
                            .append(System.lineSeparator());
            // Each line names the offending method as declaring class and method name, followed by
            // its rejected type names.
            forbiddenTypes.forEach((m, tl) -> sb.append(m.format("%H.%n"))
                            .append(" -> ")
                            .append(String.join(", ", tl))
                            .append(System.lineSeparator()));
            sb.append("Consider expanding your filter by including the packages:")
                            .append(System.lineSeparator())
                            .append("-H:ProfilingPackagePrefixes=")
                            .append(String.join(",", suggestedPrefixes));
            LogUtils.warning(sb.toString());
        }
    }

    private static void collectForbiddenTypes(Set<HostedMethod> methods, ProfilingMetadata builder, Map<HostedMethod, Set<String>> forbiddenTypes, Set<String> suggestedPrefixes) {
        for (HostedMethod method : methods) {
            Set<HostedType> profiledTypes = methodTypes(method).filter(type -> !builder.shouldInclude(type.toClassName())).collect(Collectors.toSet());
            recordForbiddenTypes(method, profiledTypes, forbiddenTypes, suggestedPrefixes);
        }
    }

    private static void recordForbiddenTypes(HostedMethod method, Set<HostedType> profiledTypes, Map<HostedMethod, Set<String>> forbiddenTypes, Set<String> suggestedPrefixes) {
        for (HostedType forbidden : profiledTypes) {
            // An entry is created only inside the loop, so a method with no rejected types never
            // reaches the map.
            forbiddenTypes.putIfAbsent(method, new HashSet<>());
            forbiddenTypes.get(method).add(forbidden.toClassName());
            // For arrays the element type is used, and the simple name is cut off: a forbidden
            // java.util.List[] suggests "java.util". A name with no dot is kept whole.
            String recommended = forbidden.isArray() ? forbidden.getBaseType().toClassName() : forbidden.toClassName();
            if (recommended.contains(".")) {
                recommended = recommended.substring(0, recommended.lastIndexOf("."));
            }
            suggestedPrefixes.add(recommended);
        }
    }

    private static Stream<HostedType> methodTypes(HostedMethod method) {
        // Passing null to toParameterList leaves out the receiver; the declaring class already
        // stands for it.
        return Stream.concat(Stream.of(method.getDeclaringClass(), (HostedType) method.getSignature().getReturnType()), //
                        method.getSignature().toParameterList(null).stream());
    }

    private static ElementSet<NamedElement> buildTypeElements(Set<HostedType> types) {
        // Each entry pairs the type's profiling id with its class name.
        return new ElementSet<>(types.stream()//
                        .map(t -> new NamedElement(ProfilingSupport.getTypeId(t), t.toClassName()))//
                        .collect(Collectors.toList()));
    }

    private static SignedElement toSignedElement(HostedMethod m) {
        HostedType declaringClass = m.getDeclaringClass();
        // Parameter type ids keep their declaration order, and the method, declaring class and
        // return type are likewise stored as ids.
        int[] parameterTypes = m.getSignature().toParameterList(null).stream().mapToInt(ProfilingSupport::getTypeId).toArray();
        int returnType = ProfilingSupport.getTypeId(m.getSignature().getReturnType());
        return new SignedElement(ProfilingSupport.getMethodId(m), m.getName(), ProfilingSupport.getTypeId(declaringClass), returnType, parameterTypes);
    }
}
