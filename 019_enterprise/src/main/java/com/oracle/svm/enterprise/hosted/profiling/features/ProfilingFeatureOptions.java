/*
 * Sets up instrumentation profiling for a native image build and builds the profile metadata that
 * goes with it. Turning on the pgo-instrument option forces several other options, and
 * isProfilingEnabled refuses a build where two of them were switched back. The hooks run in build
 * order and share the ProfilingInstrumentationProfile and MetadataBuilder singletons created at
 * registration. beforeAnalysis adds dump hooks, seeds the metadata with four common code positions
 * and makes the profiling foreign calls analysis roots. beforeCompilation places the monitor
 * record at storage address 0 and applies the package-prefix filter, and afterCompilation replaces
 * the early metadata with signature and base elements for the methods and types that are profiled.
 */
package com.oracle.svm.enterprise.hosted.profiling.features;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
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
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.PriorityInlineOptions;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLProfileProviderFeature;
import com.oracle.svm.enterprise.hosted.pgo.ProfileUtils;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.enterprise.profiling.ProfileNodeFactory;
import com.oracle.svm.enterprise.profiling.ProfilingSampler;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.ColumnPositionKey;
import com.oracle.svm.enterprise.profiling.metadata.elements.BaseElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.ElementSet;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignatureElement;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingInstrumentationProfile;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.util.ReflectionUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * The feature is registered automatically, but isInConfiguration adds it only when
 * isProfilingEnabled passes, so none of the hooks below run otherwise.
 */
@AutomaticallyRegisteredFeature
public class ProfilingFeatureOptions implements InternalFeature {

    public static class ProfilingOptions {
        /**
         * Exposed as the pgo-instrument API option; setting it to true also rewrites the values of
         * other options through applyOptionImplications.
         */
        @APIOption(name = "pgo-instrument")//
        public static final HostedOptionKey<Boolean> ProfilingEnabled = new HostedOptionKey<>(false) {
            // Only a true value changes anything; setting the option to false does not undo
            // options that an earlier true value implied.
            protected void applyOptionImplications(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    SubstrateOptions.InstallExitHandlers.update(values, true);

                    /*
                     * To map instruction positions to source code positions we need complete source
                     * position data. So we want to disable various optimizations that might discard
                     * or rewrite source position data.
                     */
                    GraalOptions.TrackNodeSourcePosition.update(values, true);
                    // Trivial inlining is switched off here, and isProfilingEnabled fails the
                    // build if it was switched back on later.
                    SubstrateOptions.AOTTrivialInline.update(values, false);

                    // priority inliner (also disable ipea)
                    PriorityInlineOptions.AOTPriorityInline.update(values, true);
                    SubstratePriorityInliningPhase.PriorityInliningOptions.UseIPEA.update(values, false);

                    // Sampling collection is switched on together with instrumentation;
                    // collectProfiledMethods asks ProfilingSampler.isSamplingActive to decide
                    // whether every method is kept.
                    ProfilingSampler.SamplingOptions.SamplingCollect.update(values, true);
                    MLProfileProviderFeature.MLProfileOptions.MLProfileInference.update(values, false);
                }
            }

            // Any update of the option value, and not only the initial parse, passes through the
            // same implications.
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                applyOptionImplications(values, oldValue, newValue);
            }
        };

        /**
         * A comma-separated list of dotted package prefixes, for example "com.acme,org.x.y". The
         * null default means no filter, and beforeCompilation reads it only when hasBeenSet is
         * true.
         */
        public static final HostedOptionKey<String> ProfilingPackagePrefixes = new HostedOptionKey<>(null);
    }

    /**
     * Returns true only when profiling is requested and both implied settings still hold. If
     * either was overridden, a user error names the conflicting flag and the profiling flag.
     */
    public static boolean isProfilingEnabled() {
        if (ProfilingOptions.ProfilingEnabled.getValue()) {
            UserError.guarantee(GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton()), "%s is incompatible with %s",
                            SubstrateOptionsParser.commandArgument(GraalOptions.TrackNodeSourcePosition, "-"),
                            SubstrateOptionsParser.commandArgument(ProfilingOptions.ProfilingEnabled, "+"));

            UserError.guarantee(!SubstrateOptions.AOTTrivialInline.getValue(HostedOptionValues.singleton()),
                            "%s is incompatible with %s",
                            SubstrateOptionsParser.commandArgument(SubstrateOptions.AOTTrivialInline, "+"),
                            SubstrateOptionsParser.commandArgument(ProfilingOptions.ProfilingEnabled, "+"));

            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        return List.of(CGlobalDataFeature.class);
    }

    /**
     * These are the same descriptors whose target methods beforeAnalysis registers as analysis
     * roots.
     */
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(ProfileNodeFactory.PROFILE_DESCRIPTORS);
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return isProfilingEnabled();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Later hooks reach these two objects through ProfilingInstrumentationProfile.instance()
        // and metadataBuilder(), so they must be added before analysis starts.
        ImageSingletons.add(ProfilingInstrumentationProfile.class, new ProfilingInstrumentationProfile());
        ImageSingletons.add(MetadataBuilder.class, new MetadataBuilder());
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        ProfilingInstrumentationProfile profile = ProfilingInstrumentationProfile.instance();
        MetadataBuilder metadataBuilder = ProfilingInstrumentationProfile.metadataBuilder();

        RuntimeSupport runtimeSupport = RuntimeSupport.getRuntimeSupport();
        // Dumping is tied to process start and shutdown through RuntimeSupport hooks.
        runtimeSupport.addStartupHook(profile.dumpStartupHook());
        runtimeSupport.addShutdownHook(profile.dumpShutdownHook());

        // A default base element and a default signature element are added before any code
        // position is encoded.
        metadataBuilder.addBaseElement(new BaseElement());
        metadataBuilder.addSignatureElement(new SignatureElement());

        FeatureImpl.BeforeAnalysisAccessImpl impl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        AnalysisMetaAccess metaAccess = impl.getMetaAccess();

        /*
         * Add some common position keys to metadata builder so we can easily encode common points
         * of interest such as monitors, virtual and interface calls, and such.
         */
        Iterator<AnalysisMethod> objectMethods = Stream.of("hashCode", "toString", "wait", "notify")//
                        .map(name -> ReflectionUtil.lookupMethod(Object.class, name))//
                        .map(metaAccess::lookupJavaMethod)//
                        .iterator();

        // The four looked-up Object methods are used in stream order by next(): hashCode is the
        // root frame for a monitor key, then toString, wait and notify are each placed as callees
        // of that root at bci 0 for a signature, type and column key.
        NodeSourcePosition position = new NodeSourcePosition(null, objectMethods.next(), 0);

        metadataBuilder.addCodePosition(ProfileNodeFactory.collectCodePositions(position, metadataBuilder::createMonitorKey), (byte) 0, 0);
        // The signature key gets the two-element arrays {0, 1} for both of its index arguments.
        metadataBuilder.addCodePosition(ProfileNodeFactory.collectCodePositions(new NodeSourcePosition(position, objectMethods.next(), 0), (bci, callTarget) -> {
            return metadataBuilder.createSignatureKey(bci, callTarget, new int[]{0, 1}, new int[]{0, 1});
        }), (byte) 0, 0);
        // The type key is built with an empty type array, so it carries no receiver types.
        metadataBuilder.addCodePosition(ProfileNodeFactory.collectCodePositions(new NodeSourcePosition(position, objectMethods.next(), 0), (bci, callTarget) -> {
            return metadataBuilder.createTypeKey(bci, callTarget, new ResolvedJavaType[0]);
        }), (byte) 0, 0);
        metadataBuilder.addCodePosition(ProfileNodeFactory.collectCodePositions(new NodeSourcePosition(position, objectMethods.next(), 0), (bci, callTarget) -> {
            return new ColumnPositionKey(0, 0);
        }), (byte) 0, 0);

        // Storage is initialized before the first metadata is published, so an early dump has
        // both.
        profile.data().initializeStorage();

        /* publish the metadata so there is basic information in the profile even if empty */
        profile.setMetadata(metadataBuilder.build());

        /* make sure we get the basic data structures included */
        for (SnippetRuntime.SubstrateForeignCallDescriptor callDescriptor : ProfileNodeFactory.PROFILE_DESCRIPTORS) {
            // The descriptor lookup yields the analysis method that must stay reachable even if no
            // instrumented code calls it yet.
            impl.registerAsRoot((AnalysisMethod) callDescriptor.findMethod(metaAccess), true);
        }

        // Only a warning: the build goes on, but profile dumping cannot be triggered by signals.
        if (!SubstrateOptions.MultiThreaded.getValue()) {
            System.err.println("warning: Single-threaded VM cannot use signals to trigger profile dumping.");
        }
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        // Runs between analysis and beforeCompilation, which needs the monitor record to land at
        // address 0.
        ProfilingInstrumentationProfile.instance().reset();
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        DynamicHubSupport dynamicHubSupport = ImageSingletons.lookup(DynamicHubSupport.class);
        // The monitor record is sized by the largest type ID, so a non-positive value stops the
        // build.
        int maxTypeId = dynamicHubSupport.getMaxTypeId();

        VMError.guarantee(maxTypeId > 0, "Max type ID should be positive.");

        ProfilingInstrumentationProfile profile = ProfilingInstrumentationProfile.instance();

        // Returns the record's offset within the profile data storage.
        int virtualAddress = profile.data().allocateMonitorRecord(maxTypeId);

        /* the monitor record must be the first entry of the data storage */
        VMError.guarantee(virtualAddress == 0, "The monitor record should be in the beginning of the data storage.");

        MetadataBuilder metadataBuilder = ProfilingInstrumentationProfile.metadataBuilder();
        // The layout records the type-ID bound and the record address, which the guarantee above
        // fixed at 0.
        metadataBuilder.setStorageLayout(maxTypeId, virtualAddress);

        // Without the option, setProfiledTypes is never called and the builder keeps whatever type
        // filter it has by default.
        if (ProfilingOptions.ProfilingPackagePrefixes.hasBeenSet()) {
            // "com.acme,org.x.y" becomes the set {[com, acme], [org, x, y]}, each prefix a list of
            // package segments.
            Set<List<String>> packages = Arrays.stream(ProfilingOptions.ProfilingPackagePrefixes.getValue().split(","))
                            .map(it -> it.split("\\."))
                            .map(Arrays::asList)
                            .collect(Collectors.toSet());

            // Every type of the hosted universe is tested, and the matches are stored by class
            // name for later isProfiledType checks.
            Set<String> profiledTypes = ((FeatureImpl.BeforeCompilationAccessImpl) access).getUniverse().getTypes().stream()
                            .filter(type -> matchesPackagePrefixes(type, packages))
                            .map(JavaType::toClassName)
                            .collect(Collectors.toSet());

            metadataBuilder.setProfiledTypes(profiledTypes);
        }
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        MetadataBuilder metadataBuilder = ProfilingInstrumentationProfile.metadataBuilder();
        HostedUniverse universe = ((FeatureImpl.AfterCompilationAccessImpl) access).getUniverse();

        /* Resolve IDs to metadata elements for all profiled methods and types. */
        Set<HostedMethod> methods = collectProfiledMethods(universe, metadataBuilder.getProfiledMethodIds());
        // Types depend on the methods, because every type in a profiled method's signature is
        // added to the result.
        Set<HostedType> types = collectProfiledTypes(universe, metadataBuilder, methods);

        metadataBuilder.setSignatures(toMethodElements(methods));
        metadataBuilder.setBaseElements(toTypeElements(types));

        ProfilingInstrumentationProfile profile = ProfilingInstrumentationProfile.instance();
        // This build replaces the metadata published in beforeAnalysis.
        profile.setMetadata(metadataBuilder.build());
    }

    /**
     * For com.acme.util.Foo the package parts are [com, acme, util]; the prefix [com, acme]
     * matches, but [com, acmex] or [com, acme, util, x] do not.
     */
    private static boolean matchesPackagePrefixes(HostedType type, Set<List<String>> packagePrefixes) {
        /* primitive types and primitive arrays always match */
        if (type.isPrimitive() || (type.isArray() && type.getBaseType().isPrimitive())) {
            return true;
        }

        List<String> packageParts = packagePartsOf(type);
        return packagePrefixes.stream().anyMatch(prefix -> hasPrefix(packageParts, prefix));
    }

    private static List<String> packagePartsOf(HostedType type) {
        String className = type.toJavaName();
        String[] parts = className.split("\\.");
        // The last segment, the simple name, is dropped; a type in the unnamed package yields an
        // empty list, which only an empty prefix matches.
        String[] packageParts = Arrays.copyOf(parts, parts.length - 1);
        return Arrays.asList(packageParts);
    }

    private static boolean hasPrefix(List<String> sequence, List<String> prefix) {
        // A prefix longer than the package can never match, and this check also keeps subList
        // below in range.
        if (prefix.size() > sequence.size()) {
            return false;
        }

        return sequence.subList(0, prefix.size()).equals(prefix);
    }

    /**
     * With sampling active every hosted method counts as profiled. Otherwise each encoded string
     * is split into positions, each decoded position's left part is looked up as an analysis
     * method ID, and IDs without a hosted method become null and are dropped.
     */
    private static Set<HostedMethod> collectProfiledMethods(HostedUniverse universe, Set<String> encodedPositions) {
        if (ProfilingSampler.isSamplingActive()) {
            return new HashSet<>(universe.getMethods());
        } else {
            // Collectors.toMap throws on duplicate keys, so this relies on each hosted method
            // wrapping a distinct analysis method ID.
            Map<Integer, HostedMethod> methodIds = universe.getMethods().stream()
                            .collect(Collectors.toMap(m -> m.getWrapped().getId(), m -> m));

            return encodedPositions.stream()
                            .flatMap(encoded -> findMethodsForIds(encoded, methodIds))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet());
        }
    }

    private static Stream<HostedMethod> findMethodsForIds(String positions, Map<Integer, HostedMethod> methodIds) {
        return Arrays.stream(ProfileNodeFactory.splitPositions(positions))
                        .map(ProfileNodeFactory::decodePosition)
                        .map(decoded -> methodIds.get(decoded.getLeft()));
    }

    /**
     * Parameter and return types are resolved against the declaring class and turned into type
     * IDs; toParameterTypes(null) leaves out the receiver, so an instance method foo(String) gets
     * one parameter ID.
     */
    private static ElementSet<SignatureElement> toMethodElements(Set<? extends ResolvedJavaMethod> methods) {
        List<SignatureElement> signatures = methods.stream().map(m -> {
            ResolvedJavaType declaringClass = m.getDeclaringClass();

            int[] parameters = Arrays.stream(m.getSignature().toParameterTypes(null))
                            .map(t -> t.resolve(declaringClass))
                            .mapToInt(ProfileNodeFactory::typeId)
                            .toArray();

            int returnTypeId = ProfileNodeFactory.typeId(m.getSignature().getReturnType(declaringClass).resolve(declaringClass));

            return new SignatureElement(ProfileNodeFactory.methodId(m), m.getName(), ProfileNodeFactory.typeId(declaringClass), returnTypeId, parameters);
        }).collect(Collectors.toList());

        return new ElementSet<>(signatures);
    }

    /**
     * The result is the union of the profilable types that pass the builder's type filter and
     * every type appearing in a profiled method's signature or as its declaring class.
     */
    private static Set<HostedType> collectProfiledTypes(HostedUniverse universe, MetadataBuilder metadataBuilder, Set<HostedMethod> methods) {
        /* profilable types of the universe that pass the package filter */
        Set<HostedType> profiledTypes = universe.getTypes().stream()
                        .filter(type -> ProfileUtils.shouldProfile(type.getWrapped()))
                        .filter(type -> metadataBuilder.isProfiledType(type.toClassName()))
                        .collect(Collectors.toSet());

        /*
         * If a profiled method uses a type that is filtered by regular profiling, we add that type
         * to the profile regardless.
         */
        Set<HostedType> usedTypes = methods.stream()
                        .flatMap(ProfilingFeatureOptions::typesOfMethod)
                        .collect(Collectors.toSet());

        // The report consults the builder's filter rather than profiledTypes, so calling it before
        // addAll gives the same result.
        reportForbiddenTypes(methods, metadataBuilder);
        profiledTypes.addAll(usedTypes);

        return profiledTypes;
    }

    private static void reportForbiddenTypes(Set<HostedMethod> methods, MetadataBuilder metadataBuilder) {
        /* keep track of types used by profiled methods that the filter excludes */
        Map<HostedMethod, Set<String>> unprofiledMethodAffectedTypes = new HashMap<>();
        /* keep track of the packages that encompass the types missed by the filter */
        Set<String> recommendedPackages = new HashSet<>();
        collectForbiddenTypes(methods, metadataBuilder, unprofiledMethodAffectedTypes, recommendedPackages);

        if (!unprofiledMethodAffectedTypes.isEmpty()) {
            // The warning goes to standard output, and the build still completes.
            StringBuilder report = new StringBuilder("WARNING: incomplete partial profiling. We profile forbidden types (types that do not match the profiling package prefixes):\n");
            unprofiledMethodAffectedTypes.forEach((method, affectedTypes) -> {
                report.append(method.format("%H.%n")).append(" -> ").append(String.join(", ", affectedTypes)).append("\n");
            });
            // The suggested option value joins the collected packages with commas, matching the
            // format that ProfilingPackagePrefixes parses.
            report.append("Consider expanding your filter by including the packages:").append("\n").append("-H:ProfilingPackagePrefixes=").append(String.join(",", recommendedPackages));

            System.out.println(report);
        }
    }

    private static void collectForbiddenTypes(Set<HostedMethod> methods, MetadataBuilder metadataBuilder, Map<HostedMethod, Set<String>> unprofiledMethodAffectedTypes,
                    Set<String> recommendedPackages) {
        // Each method is checked on its own, so one forbidden type shared by several methods is
        // listed under each of them.
        for (HostedMethod method : methods) {
            Set<HostedType> types = typesOfMethod(method)
                            .filter(type -> !metadataBuilder.isProfiledType(type.toClassName()))
                            .collect(Collectors.toSet());

            recordForbiddenTypes(method, types, unprofiledMethodAffectedTypes, recommendedPackages);
        }
    }

    private static void recordForbiddenTypes(HostedMethod method, Set<HostedType> types, Map<HostedMethod, Set<String>> unprofiledMethodAffectedTypes, Set<String> recommendedPackages) {
        for (HostedType type : types) {
            // Entries are created only inside the loop, so a method with no forbidden types never
            // appears and an empty map means no warning.
            unprofiledMethodAffectedTypes.putIfAbsent(method, new HashSet<>());
            unprofiledMethodAffectedTypes.get(method).add(type.toClassName());

            String className;
            // An array is reduced to its base type, so com.acme.Foo[] suggests com.acme.
            if (type.isArray()) {
                className = type.getBaseType().toClassName();
            } else {
                className = type.toClassName();
            }

            // A name without a dot, such as a primitive or a type in the unnamed package, is
            // suggested whole.
            if (className.contains(".")) {
                className = className.substring(0, className.lastIndexOf("."));
            }

            recommendedPackages.add(className);
        }
    }

    /**
     * Yields the declaring class, the return type and each parameter type, resolved against the
     * declaring class; the casts assume resolution in the hosted universe gives HostedType
     * instances.
     */
    private static Stream<HostedType> typesOfMethod(HostedMethod method) {
        HostedType declaringClass = method.getDeclaringClass();
        return Stream.concat(Stream.of(declaringClass, (HostedType) method.getSignature().getReturnType(declaringClass).resolve(declaringClass)),
                        Arrays.stream(method.getSignature().toParameterTypes(null)).map(type -> (HostedType) type.resolve(declaringClass)));
    }

    /**
     * Each type becomes a base element with its type ID and class name, which the signatures' type
     * IDs refer to.
     */
    private static ElementSet<BaseElement> toTypeElements(Set<HostedType> types) {
        List<BaseElement> baseElements = types.stream().map(t -> new BaseElement(ProfileNodeFactory.typeId(t), t.toClassName())).collect(Collectors.toList());
        return new ElementSet<>(baseElements);
    }
}
