/*
 * Makes an image that records profiles for profile-guided optimization. It also builds the
 * metadata that describes the profiled methods and types. The feature enters the build only when
 * the --pgo-instrument option passes the checks in checkProfilingOptions, and turning that option
 * on rewrites several related options first. The hooks share two image singletons, a runtime
 * profile and a metadata builder, which are created in afterRegistration and filled step by step.
 * beforeAnalysis seeds the builder, publishes a first metadata and registers the hooks, roots and
 * listener. afterAnalysis clears the recorded data, and beforeCompilation reserves a per-type
 * record and can narrow the profiled types by package. afterCompilation gathers the profiled
 * methods and types into elements and publishes the final metadata.
 */
package com.oracle.svm.enterprise.hosted.profiling.features;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.common.meta.MultiMethod;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.hub.DynamicHubSupport;
import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.thread.ThreadListenerSupport;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.EnterpriseOptions;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLProviderFeature;
import com.oracle.svm.enterprise.hosted.pgo.PgoTypeFilter;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.enterprise.profiling.ProfilingThreadListener;
import com.oracle.svm.enterprise.profiling.ProfilingUtils;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.IndexedLinePosition;
import com.oracle.svm.enterprise.profiling.metadata.elements.ElementSet;
import com.oracle.svm.enterprise.profiling.metadata.elements.MetadataElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignatureElement;
import com.oracle.svm.enterprise.profiling.SamplingSupport;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.options.OptionKey;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Feature that builds an instrumented image for profile-guided optimization when
 * {@code --pgo-instrument} is enabled, and collects the profiling metadata of methods and types.
 */
@AutomaticallyRegisteredFeature
public class ProfilingFeature implements InternalFeature {
    /**
     * Holds the option keys; they are static, so their values come from the option values of the
     * current build.
     */
    public static class ProfilingOptions {
        /**
         * Exposed as --pgo-instrument; it defaults to false, which keeps the feature out of the
         * image unless the user sets it.
         */
        @APIOption(name = "pgo-instrument")//
        public static final HostedOptionKey<Boolean> ProfilingEnabled = new HostedOptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap map, Object o, Object n) {
                // The raw map and both values are passed on with the values cast to Boolean; only
                // the new value affects the result.
                applyPgoOptionUpdates(map, (Boolean) o, (Boolean) n);
            }

            // Nothing changes when the new value is false, so every other option keeps whatever
            // value it already had.
            protected void applyPgoOptionUpdates(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    // If the user set the Optimize option, override settings that conflict with PGO
                    Object val1 = values.get(SubstrateOptions.Optimize);
                    // This block runs only when Optimize was given explicitly, because the map
                    // returns null for keys that were never set.
                    if (val1 != null) {
                        // Any stored value other than the string "2" is replaced by the switch of
                        // pgoOptimizationLevel, so the level check in checkProfilingOptions can
                        // pass.
                        if (!val1.equals("2")) {
                            // Force the optimization level required for PGO
                            SubstrateOptions.Optimize.update(values, pgoOptimizationLevel.getOptionSwitch());
                        }
                        // Reset debug-info related options to their defaults
                        GraalOptions.TrackNodeSourcePosition.update(values,
                                        GraalOptions.TrackNodeSourcePosition.getDefaultValue());
                        SubstrateOptions.IncludeNodeSourcePositions.update(values,
                                        SubstrateOptions.IncludeNodeSourcePositions.getDefaultValue());
                        SubstrateOptions.SourceLevelDebug.update(values,
                                        SubstrateOptions.SourceLevelDebug.getDefaultValue());
                        SubstrateOptions.AOTTrivialInline.update(values, SubstrateOptions.AOTTrivialInline.getDefaultValue());
                    }
                    // These updates run after the resets above, so TrackNodeSourcePosition ends up
                    // true and AOTTrivialInline ends up false, which are exactly the values
                    // checkProfilingOptions then requires.
                    SubstrateOptions.InstallExitHandlers.update(values, true);
                    GraalOptions.TrackNodeSourcePosition.update(values, true);
                    SubstrateOptions.AOTTrivialInline.update(values, false);
                    EnterpriseOptions.AOTPriorityInline.update(values, true);
                    SubstratePriorityInliningPhase.PriorityInliningOptions.UseIPEA.update(values, false);
                    SamplingSupport.SamplingOptions.SamplingCollect.update(values, true);
                    MLProviderFeature.MLOptions.MLProfileInference.update(values, false);
                }
            }
        };

        /*
         * Flag that controls whether profile dump hooks should be registered. If the user does not
         * provide any value the hooks will be registered if an executable is built, otherwise they
         * will not.
         */
        static final HostedOptionKey<Boolean> ProfilingEnableProfileDumpHooks = new HostedOptionKey<>(true);

        /**
         * Holds dotted package prefixes separated by commas and is parsed in beforeCompilation;
         * when unset, the profiled type names are left as the builder has them.
         */
        public static final HostedOptionKey<String> ProfilingPackagePrefixes = new HostedOptionKey<>(null);
    }

    /**
     * Decides through isInConfiguration whether the feature is active: it returns true only when
     * profiling is on and every check passes, and any failed check aborts the build with a user
     * error instead of returning.
     */
    public static boolean checkProfilingOptions() {
        if (ProfilingOptions.ProfilingEnabled.getValue()) {
            SubstrateOptions.OptimizationLevel currentOptLevel = SubstrateOptions.optimizationLevel();
            // Any level other than O2 aborts the build; the message names the current Optimize
            // switch and the profiling switch.
            if (currentOptLevel != pgoOptimizationLevel) {
                UserError.abort(
                                "Optimization level hast been set to %s, optimization levels must not be set when using %s, the VM will configure the best optimizations for PGO.",
                                SubstrateOptionsParser.commandArgument(SubstrateOptions.Optimize, SubstrateOptions.Optimize.getValue()),
                                SubstrateOptionsParser.commandArgument(ProfilingOptions.ProfilingEnabled, "+"));
            }
            // Node source positions must stay tracked and trivial inlining must stay off;
            // guarantee aborts with the formatted message when its condition is false.
            UserError.guarantee(GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton()),
                            "%s is incompatible with %s",
                            SubstrateOptionsParser.commandArgument(GraalOptions.TrackNodeSourcePosition, "-"),
                            SubstrateOptionsParser.commandArgument(ProfilingOptions.ProfilingEnabled, "+"));
            UserError.guarantee(!SubstrateOptions.AOTTrivialInline.getValue(HostedOptionValues.singleton()),
                            "%s is incompatible with %s",
                            SubstrateOptionsParser.commandArgument(SubstrateOptions.AOTTrivialInline, "+"),
                            SubstrateOptionsParser.commandArgument(ProfilingOptions.ProfilingEnabled, "+"));
            return true;
        }
        return false;
    }

    /**
     * An explicit setting always wins; otherwise hooks are registered only when the image is an
     * executable, so other image kinds get none.
     */
    private static boolean shouldRegisterDumpHooks() {
        if (ProfilingOptions.ProfilingEnableProfileDumpHooks.hasBeenSet()) {
            /* Hooks were explicitly enabled or disabled. */
            return ProfilingOptions.ProfilingEnableProfileDumpHooks.getValue();
        } else {
            return ImageInfo.isExecutable();
        }
    }

    /**
     * The only optimization level accepted together with profiling; its option switch is also what
     * the update hook writes into Optimize.
     */
    public static final SubstrateOptions.OptimizationLevel pgoOptimizationLevel = SubstrateOptions.OptimizationLevel.O2;

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // Declares CGlobalDataFeature as a dependency, so it is registered along with this feature
        // and handled before it.
        return List.of(CGlobalDataFeature.class);
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        // Registers the profiling foreign call descriptors; beforeAnalysis registers the methods
        // behind the same list as analysis roots.
        foreignCalls.register(ProfilingUtils.foreignCalls);
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return checkProfilingOptions();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Both singletons are created here and read back in every later hook through
        // ProfilingRuntimeProfile, so those hooks depend on this step having run first.
        ImageSingletons.add(ProfilingRuntimeProfile.class, new ProfilingRuntimeProfile());
        ImageSingletons.add(MetadataBuilder.class, new MetadataBuilder());
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        ProfilingRuntimeProfile instance = ProfilingRuntimeProfile.instance();
        MetadataBuilder metadataBuilder = ProfilingRuntimeProfile.metadataBuilder();

        // Dumping is attached at both startup and shutdown through the runtime support, or not at
        // all, according to shouldRegisterDumpHooks.
        if (shouldRegisterDumpHooks()) {
            RuntimeSupport runtimeSupport = RuntimeSupport.getRuntimeSupport();
            runtimeSupport.addStartupHook(instance.dumpStartupHook());
            runtimeSupport.addShutdownHook(instance.dumpShutdownHook());
        }

        // A default-constructed element and signature go into the builder before any positions and
        // before the elements set after compilation.
        metadataBuilder.addElement(new MetadataElement());
        metadataBuilder.addSignature(new SignatureElement());

        // Fixed positions built from a few java.lang.Object methods
        var beforeAnalysisAccess = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        AnalysisMetaAccess metaAccess = beforeAnalysisAccess.getMetaAccess();
        // Called without parameter types, the lookups pick the no-argument forms; the four next()
        // calls below use them in order: hashCode, toString, wait, notify.
        var methodsIter = Stream.of("hashCode", "toString", "wait", "notify")
                        .map(methodName -> ReflectionUtil.lookupMethod(Object.class, methodName))
                        .map(metaAccess::lookupJavaMethod).iterator();
        // The root position has no caller and bci 0, and each later position names it as caller,
        // so the three others sit one level below hashCode.
        NodeSourcePosition rootPosition = new NodeSourcePosition(null, methodsIter.next(), 0);
        // All four positions are added with the same arguments (byte 0, 0, false); they differ
        // only in the callback given to positionFor: createPosition, signature types, return types
        // with an empty array, and a fixed IndexedLinePosition(0, 0).
        metadataBuilder.addPosition(
                        ProfilingUtils.positionFor(rootPosition, metadataBuilder::createPosition),
                        (byte) 0, 0, false);
        metadataBuilder.addPosition(
                        ProfilingUtils.positionFor(new NodeSourcePosition(rootPosition, methodsIter.next(), 0),
                                        (i, stamp) -> metadataBuilder.addSignatureTypes(i, stamp, new int[]{0, 1}, new int[]{0, 1})),
                        (byte) 0, 0, false);
        metadataBuilder.addPosition(
                        ProfilingUtils.positionFor(new NodeSourcePosition(rootPosition, methodsIter.next(), 0),
                                        (i, stamp) -> metadataBuilder.addReturnTypes(i, stamp, new ResolvedJavaType[0])),
                        (byte) 0, 0, false);
        metadataBuilder.addPosition(
                        ProfilingUtils.positionFor(new NodeSourcePosition(rootPosition, methodsIter.next(), 0),
                                        (i, stamp) -> new IndexedLinePosition(0, 0)),
                        (byte) 0, 0, false);

        // Counters are cleared and a first metadata is built now, so the profile has metadata
        // during analysis; afterCompilation later replaces it.
        instance.data().clearCounters();
        instance.setMetadata(metadataBuilder.build());

        // Each foreign call target is resolved to its analysis method and registered as a root, so
        // it is reachable even when no code calls it directly.
        for (SnippetRuntime.SubstrateForeignCallDescriptor foreignCall : ProfilingUtils.foreignCalls) {
            beforeAnalysisAccess.registerAsRoot((AnalysisMethod) foreignCall.findMethod(metaAccess), true,
                            "Profiling support, registered in " + ProfilingFeature.class, new MultiMethod.MultiMethodKey[0]);
        }

        // This is only a warning; the thread listener below is registered whether or not the VM is
        // multi-threaded.
        if (!SubstrateOptions.MultiThreaded.getValue()) {
            LogUtils.warning("Single-threaded VM cannot use signals to trigger profile dumping.");
        }
        ThreadListenerSupport.get().register(new ProfilingThreadListener());
    }

    /**
     * The reset happens before beforeCompilation, whose guarantee expects the first record
     * allocated afterwards to start at index 0.
     */
    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        /* Drop all data collected during analysis. */
        ProfilingRuntimeProfile.instance().reset();
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        // The max type ID sets the size of the per-type monitor record; a value of 0 or less stops
        // the build here.
        int maxTypeId = ImageSingletons.lookup(DynamicHubSupport.class).getMaxTypeId();
        VMError.guarantee(maxTypeId > 0, "Max type ID should be positive.");
        // Allocates one record covering maxTypeId entries; its start index must be 0, and that
        // index is passed to initTypeData together with the size.
        int firstTypeIdRecords = ProfilingRuntimeProfile.instance().data().allocateMonitorRecord(maxTypeId, false);
        VMError.guarantee(firstTypeIdRecords == 0, "The monitor record should be in the beginning of the data storage.");
        MetadataBuilder metadataBuilder = ProfilingRuntimeProfile.metadataBuilder();
        metadataBuilder.initTypeData(maxTypeId, firstTypeIdRecords);
        // Splits the option on commas, then each part on literal dots (the regex is escaped), so
        // "a.b,c" becomes the prefixes [a, b] and [c].
        if (ProfilingOptions.ProfilingPackagePrefixes.hasBeenSet()) {
            Set<List<String>> providedPackagePrefixes = Arrays.stream(ProfilingOptions.ProfilingPackagePrefixes.getValue().split(","))
                            .map(packagePrefix -> packagePrefix.split("\\."))
                            .map(Arrays::asList)
                            .collect(Collectors.toSet());
            // Every hosted type is tested, and the class names of the matches replace the
            // builder's set of profiled type names.
            var types = ((FeatureImpl.BeforeCompilationAccessImpl) access).getUniverse().getTypes();
            metadataBuilder.setProfiledTypeNames(types.stream()
                            .filter(type -> matchesPackagePrefixes(type, providedPackagePrefixes))
                            .map(JavaType::toClassName)
                            .collect(Collectors.toSet()));
        }
    }

    private static boolean matchesPackagePrefixes(HostedType type, Set<List<String>> profilingPackagePrefixes) {
        // Primitives and arrays of primitives have no package, so they are kept whatever the
        // prefixes are; for int[][] the base type is int.
        if (type.isPrimitive() || (type.isArray() && type.getBaseType().isPrimitive())) {
            return true;
        }
        // The type passes if any one prefix matches its package segments.
        List<String> packageName = packageOf(type);
        return profilingPackagePrefixes.stream().anyMatch(prefix -> startsWithPackage(packageName, prefix));
    }

    private static List<String> packageOf(HostedType type) {
        // Drops the last dotted segment: a.b.C and a.b.C[] both give [a, b], and a name with no
        // dots gives an empty list.
        String[] splitName = type.toJavaName().split("\\.");
        return Arrays.asList(Arrays.copyOf(splitName, splitName.length - 1));
    }

    /**
     * Compares whole segments, so [a, b] matches [a, b, c] but not [a, bc]; checking the size
     * first also keeps subList within range.
     */
    private static boolean startsWithPackage(List<String> packageName, List<String> prefix) {
        if (prefix.size() > packageName.size()) {
            return false;
        }
        return packageName.subList(0, prefix.size()).equals(prefix);
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        // The builder's recorded method names select the profiled methods; the rebuilt metadata
        // replaces the one set in beforeAnalysis.
        MetadataBuilder metadataBuilder = ProfilingRuntimeProfile.metadataBuilder();
        var hostedUniverse = ((FeatureImpl.AfterCompilationAccessImpl) access).getUniverse();
        Set<HostedMethod> profiledMethods = collectProfiledMethods(hostedUniverse, metadataBuilder.getProfiledMethodNames());
        Set<HostedType> profiledTypes = collectProfiledTypes(hostedUniverse, metadataBuilder, profiledMethods);
        metadataBuilder.setMethodElements(toMethodMetadata(profiledMethods));
        metadataBuilder.setTypeElements(toTypeMetadata(profiledTypes));
        ProfilingRuntimeProfile.instance().setMetadata(metadataBuilder.build());
    }

    /**
     * With sampling active every hosted method counts as profiled; otherwise only methods whose
     * ids appear in the recorded strings are kept.
     */
    private static Set<HostedMethod> collectProfiledMethods(HostedUniverse hostedUniverse, Set<String> profiledMethodTypeIds) {
        if (SamplingSupport.isSamplingActive()) {
            return new HashSet<>(hostedUniverse.getMethods());
        }

        // Keyed by the id of the wrapped analysis method; Collectors.toMap throws
        // IllegalStateException if two methods share an id.
        Map<Integer, HostedMethod> allMethodsById = hostedUniverse.getMethods().stream()
                        .collect(Collectors.toMap(m -> m.getWrapped().getId(), m -> m));
        // One recorded string can hold several ids; an id that matches no method gives null, which
        // the nonNull filter drops.
        return profiledMethodTypeIds.stream()
                        .flatMap(id -> resolveMethodsById(id, allMethodsById))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
    }

    private static Stream<HostedMethod> resolveMethodsById(String id, Map<Integer, HostedMethod> allMethodsById) {
        // splitIds breaks the string into single references, and the left part from
        // decodeMethodRef is used as the method id to look up.
        return Arrays.stream(ProfilingUtils.splitIds(id))
                        .map(singleId -> allMethodsById.get(ProfilingUtils.decodeMethodRef(singleId).getLeft()));
    }

    private static ElementSet<SignatureElement> toMethodMetadata(Set<? extends ResolvedJavaMethod> profiledMethods) {
        return new ElementSet<>(profiledMethods.stream().map(method -> toMethodMetadata(method)).collect(Collectors.toList()));
    }

    /**
     * Passing null to toParameterTypes leaves the receiver out, so only the declared parameters
     * get ids; every type is resolved against the declaring class before idOf is applied.
     */
    private static SignatureElement toMethodMetadata(ResolvedJavaMethod method) {
        ResolvedJavaType declaringClass = method.getDeclaringClass();
        int[] parameterTypeIds = Arrays.stream(method.getSignature().toParameterTypes(null))
                        .map(type -> type.resolve(declaringClass))
                        .mapToInt(ProfilingUtils::idOf)
                        .toArray();
        ResolvedJavaType returnType = method.getSignature().getReturnType(declaringClass).resolve(declaringClass);
        int returnTypeId = ProfilingUtils.idOf(returnType);
        return new SignatureElement(ProfilingUtils.idOf(method), method.getName(), ProfilingUtils.idOf(declaringClass),
                        returnTypeId, parameterTypeIds);
    }

    /**
     * Returns the union of types that pass PgoTypeFilter and the name check with every type in a
     * profiled method's signature, so signature types are included even when they fail both.
     */
    private static Set<HostedType> collectProfiledTypes(HostedUniverse hostedUniverse, MetadataBuilder metadataBuilder, Set<HostedMethod> profiledMethods) {
        Set<HostedType> profiledTypes = hostedUniverse.getTypes().stream()
                        .filter(type -> PgoTypeFilter.isProfilable(type.getWrapped()))
                        .filter(type -> metadataBuilder.isProfiledType(type.toClassName()))
                        .collect(Collectors.toSet());
        Set<HostedType> usedTypes = profiledMethods.stream()
                        .flatMap(ProfilingFeature::typesUsedBy)
                        .collect(Collectors.toSet());
        // Reports the signature types that fail the name check; this does not affect the returned
        // set, since those types are added anyway.
        warnAboutForbiddenTypes(profiledMethods, metadataBuilder);
        profiledTypes.addAll(usedTypes);
        return profiledTypes;
    }

    private static void warnAboutForbiddenTypes(Set<HostedMethod> profiledMethods, MetadataBuilder metadataBuilder) {
        Map<HostedMethod, Set<String>> violatingMethods = new HashMap<>();
        Set<String> additionalPackageNames = new HashSet<>();
        collectForbiddenTypes(profiledMethods, metadataBuilder, violatingMethods, additionalPackageNames);
        // Warns only when some method uses a type that fails the name check; it lists each such
        // method as Class.name -> types and ends with a suggested -H:ProfilingPackagePrefixes
        // value that joins all the collected packages.
        if (!violatingMethods.isEmpty()) {
            StringBuilder warningBuilder = new StringBuilder("Incomplete partial profiling. We profile forbidden types (types that do not match the profiling package prefixes):")
                            .append(System.lineSeparator());
            violatingMethods.forEach((method, forbiddenTypes) -> {
                warningBuilder.append(method.format("%H.%n"))
                                .append(" -> ")
                                .append(String.join(", ", forbiddenTypes))
                                .append(System.lineSeparator());
            });
            warningBuilder.append("Consider expanding your filter by including the packages:").append(System.lineSeparator())
                            .append("-H:ProfilingPackagePrefixes=").append(String.join(",", additionalPackageNames));
            LogUtils.warning(warningBuilder.toString());
        }
    }

    private static void collectForbiddenTypes(Set<HostedMethod> profiledMethods, MetadataBuilder metadataBuilder, Map<HostedMethod, Set<String>> violatingMethods,
                    Set<String> additionalPackageNames) {
        for (HostedMethod method : profiledMethods) {
            Set<HostedType> forbiddenTypesOfMethod = typesUsedBy(method)
                            .filter(type -> !metadataBuilder.isProfiledType(type.toClassName()))
                            .collect(Collectors.toSet());
            recordForbiddenTypes(method, forbiddenTypesOfMethod, violatingMethods, additionalPackageNames);
        }
    }

    private static void recordForbiddenTypes(HostedMethod method, Set<HostedType> forbiddenTypesOfMethod, Map<HostedMethod, Set<String>> violatingMethods, Set<String> additionalPackageNames) {
        for (HostedType type : forbiddenTypesOfMethod) {
            // putIfAbsent creates the set on a method's first forbidden type, so methods with none
            // never get an entry and the map stays empty when every type passes.
            violatingMethods.putIfAbsent(method, new HashSet<>());
            violatingMethods.get(method).add(type.toClassName());
            // Arrays use their base type so the suggestion is a package: a base type a.b.C gives
            // a.b, and a name with no dot is added whole.
            String packagePrefix = type.isArray() ? type.getBaseType().toClassName() : type.toClassName();
            if (packagePrefix.contains(".")) {
                packagePrefix = packagePrefix.substring(0, packagePrefix.lastIndexOf("."));
            }
            additionalPackageNames.add(packagePrefix);
        }
    }

    /**
     * Collects the types in the signature of a method:
     *
     * <ul>
     * <li>Declaring class</li>
     * <li>Return type</li>
     * <li>Arguments</li>
     * </ul>
     */
    private static Stream<HostedType> typesUsedBy(HostedMethod method) {
        // The declaring class comes first, then the return type and the parameters; the resolved
        // types are cast to HostedType and repeats are not removed here.
        HostedType declaringClass = method.getDeclaringClass();
        HostedType returnType = (HostedType) method.getSignature().getReturnType(declaringClass).resolve(declaringClass);
        return Stream.concat(
                        Stream.of(declaringClass, returnType),
                        Arrays.stream(method.getSignature().toParameterTypes(null))
                                        .map(type -> (HostedType) type.resolve(declaringClass)));
    }

    private static ElementSet<MetadataElement> toTypeMetadata(Set<HostedType> types) {
        // Creates one element per type, holding its id and class name, in the order the set
        // iterates.
        return new ElementSet<>(types.stream().map(type -> new MetadataElement(ProfilingUtils.idOf(type), type.toClassName())).collect(Collectors.toList()));
    }
}
