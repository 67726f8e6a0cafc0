/*
 * Switches a native image build to profile-guided optimization when profile paths are given,
 * forces the compiler settings it depends on, and makes the loaded profiles available to
 * compilation. Setting either profile option rewrites related options in its update hook, and the
 * validators then abort the build if a conflicting setting remains. In beforeAnalysis a libgraal
 * runtime property is set. In afterAnalysis the reachable types are merged by name, each profile
 * file is parsed, and the combined data is published as a PGOProfilesLookup singleton, optionally
 * dumped to a file. That lookup is cleared after compilation, so profile data can only be read
 * between analysis and the end of compilation.
 */
package com.oracle.svm.enterprise.hosted.pgo.features;

import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.jdk.SystemPropertiesSupport;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.core.option.BundleMember;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.AuxiliaryImageOptions;
import com.oracle.svm.enterprise.hosted.cai.CAIOptions;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.pgo.ProfileUtil;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookupImpl;
import com.oracle.svm.enterprise.hosted.profilingframework.PgoInstrumentationFeature;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.PGOData;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.enterprise.profiling.loaders.IprofContent;
import com.oracle.svm.hosted.FeatureImpl;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.vm.ci.meta.JavaType;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class PGOFeature implements InternalFeature {

    /**
     * Registered as a libgraal runtime property with an empty value in beforeAnalysis, and only
     * when PGO is enabled.
     */
    private static final String PGO_OPTIMIZED_QUALIFIER = "PGO optimized";

    public static class PGOOptions {

        /**
         * Holds user-collected profile paths, split on commas and accumulated across uses. The API
         * option supplies default.iprof when the flag is given without a value.
         */
        @APIOption(name = "pgo", defaultValue = "default.iprof") //
        @BundleMember(role = BundleMember.Role.Input) //
        static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Paths> PGOEnabled = new HostedOptionKey<>(AccumulatingLocatableMultiOptionValue.Paths.buildWithCommaDelimiter(), PGOFeature::validatePGOOption) {
            @Override
            public void update(EconomicMap<OptionKey<?>, Object> values, Object v) {
                // The base update runs first so the path value is stored. The lines after it
                // overwrite the settings PGO needs: maximum optimization, priority inlining, node
                // source positions and context-aware inlining on, and the graph cache and both ML
                // inference modes off. validatePGOOption later rejects builds where any of these
                // still has the opposite value.
                super.update(values, v);
                SubstrateOptions.Optimize.update(values, String.valueOf(SubstrateOptions.OptimizationLevel.O3.getOptionSwitch()));
                AuxiliaryImageOptions.AOTPriorityInline.update(values, true);
                GraalOptions.TrackNodeSourcePosition.update(values, true);
                PriorityInliningPhase.Options.GraphCache.update(values, false);
                CAIOptions.ContextAwareInlining.update(values, true);
                ProfileInferenceFeature.Options.MLProfileInference.update(values, false);
                ProfileInferenceFeature.Options.MLCallCountProfileInference.update(values, false);
            }

        };

        /**
         * Holds adopted profile paths. It has no API option, and its default is computed from the
         * running JDK rather than fixed.
         */
        @BundleMember(role = BundleMember.Role.Input) //
        static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Paths> AdoptedPGOEnabled = new HostedOptionKey<>(AccumulatingLocatableMultiOptionValue.Paths.buildWithCommaDelimiter()) {

            public AccumulatingLocatableMultiOptionValue.Paths getPaths(OptionValues values) {
                return getPathsOrDefault(values.getMap());
            }

            public AccumulatingLocatableMultiOptionValue.Paths getPathsOrDefault(UnmodifiableEconomicMap<OptionKey<?>, Object> values) {
                // An explicitly set value always wins, even an empty one. The fallback is used
                // only when the key is absent from the map.
                if (values.containsKey(this)) {
                    // If there are values set for this key, heed them
                    return (AccumulatingLocatableMultiOptionValue.Paths) values.get(this);
                } else {
                    /*
                     * Otherwise, check if $JAVA_HOME/lib/svm/adopted_profiles/jdk_profile.iprof
                     * exists and if it does use it
                     */
                    Path javaHome = Paths.get(System.getProperty("java.home"));
                    Path expectedPath = javaHome.resolve(Paths.get("lib", "svm", "adopted_profiles", "jdk_profile.iprof"));
                    // If the JDK ships the adopted profile, it becomes a default-valued entry;
                    // otherwise the value is empty. isPGOEnabled tests only whether the key is in
                    // the map, so a default found here does not by itself enable PGO.
                    if (expectedPath.toFile().exists()) {
                        return AccumulatingLocatableMultiOptionValue.Paths.buildWithDefaults(expectedPath);
                    } else {
                        return AccumulatingLocatableMultiOptionValue.Paths.buildWithCommaDelimiter();
                    }
                }
            }

            // Unlike PGOEnabled, adopted profiles turn context-aware inlining off. Priority
            // inlining and source position tracking are still forced on.
            protected void onPathsUpdate(EconomicMap<OptionKey<?>, Object> m, AccumulatingLocatableMultiOptionValue.Paths oldValue, AccumulatingLocatableMultiOptionValue.Paths newValue) {
                CAIOptions.ContextAwareInlining.update(m, false);
                AuxiliaryImageOptions.AOTPriorityInline.update(m, true);
                GraalOptions.TrackNodeSourcePosition.update(m, true);
            }

            // The raw-typed framework hooks only cast and delegate to the typed helpers above. All
            // reads of this key therefore go through the java.home fallback.
            @Override
            protected void onValueUpdate(EconomicMap values, Object oldValue, Object newValue) {
                onPathsUpdate(values, (AccumulatingLocatableMultiOptionValue.Paths) oldValue, (AccumulatingLocatableMultiOptionValue.Paths) newValue);
            }

            @Override
            public Object getValueOrDefault(UnmodifiableEconomicMap values) {
                return getPathsOrDefault(values);
            }

            @Override
            public Object getValue(OptionValues values) {
                return getPaths(values);
            }

        };

        public static final HostedOptionKey<Boolean> PGOPrintProfileQualityDetails = new HostedOptionKey<>(false);

        public static final HostedOptionKey<Boolean> PGOPrintProfileQuality = new HostedOptionKey<>(false);

        /**
         * Passed straight to IprofContent.parseFromIprof for every profile file loaded in
         * loadProfiles.
         */
        public static final HostedOptionKey<Boolean> PGOIgnoreVersionCheck = new HostedOptionKey<>(false);

        /**
         * Comma-separated mask of profile kinds to skip when parsing. A null default means nothing
         * is excluded; the accepted tokens are the keys of excludeToIprofKeyMap.
         */
        protected static final HostedOptionKey<String> PGOExcludeProfiles = new HostedOptionKey<>(null, PGOFeature::validatePGOExcludeProfiles);

        /**
         * The validator aborts the build only when this flag was set explicitly and neither
         * profile option is present.
         */
        protected static final HostedOptionKey<Boolean> PGOTraceProfileComparison = new HostedOptionKey<>(false, value -> {
            if (value.hasBeenSet() && !PGOFeature.isPGOEnabled()) {
                throw UserError.abort("Can't use PGOTraceProfileComparison without PGO");
            }
        });

        /**
         * Target file for re-dumping the merged loaded profiles. The empty default is never used
         * for writing, because dumpToTempFile returns unless the option was set.
         */
        public static final HostedOptionKey<String> PGODumpLoadedIprofPath = new HostedOptionKey<>("", value -> {
            if (value.hasBeenSet() && !PGOFeature.isPGOEnabled()) {
                throw UserError.abort("Can not use PGODumpLoadedIprofPath without PGO");
            }
        });
    }

    /**
     * A null value means the mask was not given, so there is nothing to check. Otherwise at least
     * one of the two profile options must be present.
     */
    private static void validatePGOExcludeProfiles(HostedOptionKey<String> optionKey) {
        if (optionKey.getValue() == null) {
            return;
        }
        UserError.guarantee(PGOFeature.isPGOEnabled(), "'%s' require either '%s' or '%s'.",
                        SubstrateOptionsParser.commandArgument(PGOOptions.PGOExcludeProfiles, "MASK"),
                        SubstrateOptionsParser.commandArgument(PGOOptions.PGOEnabled, "PROFILES"),
                        SubstrateOptionsParser.commandArgument(PGOOptions.AdoptedPGOEnabled, "ADOPTED_PROFILES"));
    }

    /**
     * Returns whether {@link PGOOptions#PGOEnabled} or {@link PGOOptions#AdoptedPGOEnabled} are
     * set.
     */
    public static boolean isPGOEnabled() {
        // Reads the global hosted option values, so it is only meaningful once hosted options have
        // been parsed.
        return isPGOEnabled(HostedOptionValues.singleton().getMap());
    }

    /**
     * Returns whether {@link PGOOptions#PGOEnabled} or {@link PGOOptions#AdoptedPGOEnabled} are set
     * in the given map.
     */
    public static boolean isPGOEnabled(UnmodifiableEconomicMap<OptionKey<?>, Object> values) {
        // Presence of either key is enough, whatever its value. An empty accumulated path list
        // still counts as enabled.
        return values.containsKey(PGOOptions.PGOEnabled) || values.containsKey(PGOOptions.AdoptedPGOEnabled);
    }

    /**
     * Ignores adopted profiles; true only for explicitly given user-collected profile files.
     */
    public static boolean isUserCollectedPGOEnabled() {
        return PGOOptions.PGOEnabled.hasBeenSet();
    }

    /**
     * Skipped entirely unless the user gave the option. The checks run in order, and the first
     * failing guarantee aborts with a message naming both conflicting flags.
     */
    private static void validatePGOOption(HostedOptionKey<AccumulatingLocatableMultiOptionValue.Paths> optionKey) {
        if (!optionKey.hasBeenSet()) {
            return;
        }
        validateMutuallyExclusivePGOOptions();
        // Passes if Optimize was never set, or was set to the maximum level. For example, an
        // explicit lower level aborts the build, while an explicit maximum level is accepted.
        UserError.guarantee(!SubstrateOptions.Optimize.hasBeenSet() || SubstrateOptions.isMaximumOptimizationLevel(),
                        "Optimization level cannot be changed via '%s' when '%s' is used. Native Image enables all optimizations for PGO builds.",
                        SubstrateOptionsParser.commandArgument(SubstrateOptions.Optimize, SubstrateOptions.Optimize.getValue()),
                        SubstrateOptionsParser.commandArgument(optionKey, optionKey.getValue().toString()));
        UserError.guarantee(AuxiliaryImageOptions.AOTPriorityInline.getValue(),
                        "Cannot disable priority inlining via '%s' when '%s' is used. Native Image enables all optimizations for PGO builds.",
                        SubstrateOptionsParser.commandArgument(AuxiliaryImageOptions.AOTPriorityInline, "-"),
                        SubstrateOptionsParser.commandArgument(optionKey, optionKey.getValue().toString()));
        UserError.guarantee(CAIOptions.ContextAwareInlining.getValue(),
                        "Cannot disable context-aware inlining via '%s' when '%s' is used.",
                        SubstrateOptionsParser.commandArgument(CAIOptions.ContextAwareInlining, "-"),
                        SubstrateOptionsParser.commandArgument(optionKey, optionKey.getValue().toString()));
        // ML profile inference may stay on only when its logging is active; call-count inference,
        // checked next, is never allowed together with profiles.
        UserError.guarantee(!ProfileInferenceFeature.Options.MLProfileInference.getValue() ||
                        ProfileInferenceFeature.shouldLogMLProfileInference(),
                        "Cannot enable ML profile inference via '%s' when '%s' is used, unless ML debug mode is active. Native Image only allows ML inference to run alongside dynamic profiling when in ML debug mode. To enable ML debug mode, add the following flag to your command: '%s'.",
                        SubstrateOptionsParser.commandArgument(ProfileInferenceFeature.Options.MLProfileInference, "+"),
                        SubstrateOptionsParser.commandArgument(optionKey, optionKey.getValue().toString()),
                        SubstrateOptionsParser.commandArgument(ProfileInferenceFeature.Options.LogMLInference, "FILE"));
        UserError.guarantee(!ProfileInferenceFeature.Options.MLCallCountProfileInference.getValue(),
                        "Cannot enable ML call count profile inference via '%s' when '%s' is used.",
                        SubstrateOptionsParser.commandArgument(ProfileInferenceFeature.Options.MLCallCountProfileInference, "+"),
                        SubstrateOptionsParser.commandArgument(optionKey, optionKey.getValue().toString()));
        // The two Graal compiler options are read through the hosted option values explicitly,
        // whereas the Substrate-side keys above read their values directly.
        OptionValues options = HostedOptionValues.singleton();
        UserError.guarantee(GraalOptions.TrackNodeSourcePosition.getValue(options),
                        "Cannot disable tracking of node source positions via '%s' when '%s' is used.",
                        SubstrateOptionsParser.commandArgument(GraalOptions.TrackNodeSourcePosition, "-"),
                        SubstrateOptionsParser.commandArgument(optionKey, optionKey.getValue().toString()));
        UserError.guarantee(!PriorityInliningPhase.Options.GraphCache.getValue(options),
                        "Cannot enable graph cache via '%s' when '%s' is used.",
                        SubstrateOptionsParser.commandArgument(PriorityInliningPhase.Options.GraphCache, "+"),
                        SubstrateOptionsParser.commandArgument(optionKey, optionKey.getValue().toString()));
    }

    public static void validateMutuallyExclusivePGOOptions() {
        // Loading profiles and building an instrumented image for profile collection exclude each
        // other. If both are active, the build aborts.
        UserError.guarantee(!isPGOEnabled() || !PgoInstrumentationFeature.ProfilingOptions.ProfilingEnabled.getValue(),
                        "'%s' and '%s' cannot be used with '%s' at the same time.",
                        SubstrateOptionsParser.commandArgument(PGOOptions.PGOEnabled, PGOOptions.PGOEnabled.getValue().toString()),
                        SubstrateOptionsParser.commandArgument(PGOOptions.AdoptedPGOEnabled, PGOOptions.AdoptedPGOEnabled.getValue().toString()),
                        SubstrateOptionsParser.commandArgument(PgoInstrumentationFeature.ProfilingOptions.ProfilingEnabled, "+"));
    }

    /**
     * The whole feature, including its analysis and compilation hooks, is registered only for
     * builds with PGO enabled.
     */
    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return isPGOEnabled();
    }

    /**
     * Returns null when the user-collected option was never set, so callers can tell "not
     * requested" apart from "requested".
     */
    public static List<Path> getProfilePaths() {
        if (!PGOOptions.PGOEnabled.hasBeenSet()) {
            return null; // Not set
        }

        List<Path> profilePaths = PGOOptions.PGOEnabled.getValue().values();
        // Passing the flag with no paths yields an empty list, which is replaced by the single
        // default file. The replacement list is immutable, but loadProfiles only appends to empty
        // lists, so it never writes to it.
        if (profilePaths.isEmpty()) {
            // No arguments means default.iprof is to be used
            profilePaths = Collections.singletonList(Path.of("default.iprof"));
        }
        return profilePaths;
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        if (isPGOEnabled()) {
            SystemPropertiesSupport.singleton().setLibGraalRuntimeProperty(PGO_OPTIMIZED_QUALIFIER, "");
        }
    }

    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        // The cast to the hosted access implementation is needed to reach the analysis universe.
        AnalysisUniverse analysisUniverse = ((FeatureImpl.AfterAnalysisAccessImpl) access).getUniverse();
        // Only types the analysis found reachable are offered for profile matching, with at most
        // one type kept per class name.
        Collection<AnalysisType> types = mergeTypesWithSameName(analysisUniverse.getTypes().stream().filter(ProfileUtil::isTypeReachable).toList());
        loadProfiles(analysisUniverse, types);
    }

    @Override
    public void afterCompilation(Feature.AfterCompilationAccess access) {
        // the profile lookup structures are no longer needed after compilation
        if (ImageSingletons.contains(PGOProfilesLookup.class)) {
            // Drops the lookup's internal structures once compiled code no longer needs them. The
            // contains check covers builds where loadProfiles returned before registering
            // anything.
            ImageSingletons.lookup(PGOProfilesLookup.class).clear();
        }
    }

    private static void loadProfiles(AnalysisUniverse analysisUniverse, Collection<AnalysisType> types) {
        // User-collected profiles are the default source. Adopted profiles are used only when no
        // user paths exist, so user profiles take precedence.
        ProfileData.ProfileSource source = ProfileData.ProfileSource.PROFILED;

        // A fresh mutable list replaces null so that adopted paths can be appended below.
        List<Path> paths = PGOFeature.getProfilePaths();
        if (paths == null) {
            paths = new ArrayList<>();
        }

        if (paths.isEmpty() && PGOOptions.AdoptedPGOEnabled.hasBeenSet()) {
            source = ProfileData.ProfileSource.ADOPTED;
            paths.addAll(PGOOptions.AdoptedPGOEnabled.getValue().values());
        }

        // With no usable paths, no lookup singleton is registered and nothing is dumped.
        if (paths.isEmpty()) {
            return;
        }

        List<IprofContent> pgoProfiles = new ArrayList<>();
        for (var path : paths) {
            // Each file is parsed on its own, and parse errors abort the build with the parser's
            // message. The same version-check flag and translated exclusion list apply to every
            // file.
            var profile = IprofContent.parseFromIprof(path,
                            message -> UserError.abort(message),
                            PGOOptions.PGOIgnoreVersionCheck.getValue(),
                            parsePGOExcludeProfiles(PGOOptions.PGOExcludeProfiles.getValue()));
            pgoProfiles.add(profile);
        }

        // One hooks object supplies the type and method matchers and the unmatched-type tracker to
        // the data builder. The same object is then handed to the lookup, so both work against the
        // same matching state.
        var profilesLookupHooks = new PGOProfilesLookupImpl.Hooks();

        var dataBuilder = new PGOData.Builder(pgoProfiles)
                        .setUniverseTypesAndMethods(types, analysisUniverse.getMethods(), profilesLookupHooks.getTypeMatcher(), profilesLookupHooks.getMethodMatcher())
                        .setSource(source)
                        .setUnmatchedEntriesConsumer((matched, unmatched) -> PGOApplyProfilesPhase.ProfileStatistics.recordUnmatchedEntries(unmatched - matched, unmatched))
                        .trackUnmatchedTypes(profilesLookupHooks.getUnmatchedTypesTracker())
                        .setPrintDroppedContexts(PGOOptions.PGOPrintProfileQualityDetails.getValue());

        var data = dataBuilder.build();

        var pgoLookup = new PGOProfilesLookupImpl(data, profilesLookupHooks);
        // The singleton is registered here, after analysis, so it is available for compilation and
        // cleared in afterCompilation.
        ImageSingletons.add(PGOProfilesLookup.class, pgoLookup);
        dumpToTempFile(data);
    }

    /**
     * Translates tokens of the exclusion option into the section keys used inside iprof files. It
     * is filled once in the static initializer and only read afterwards.
     */
    private static final Map<String, String> excludeToIprofKeyMap = new HashMap<>();
    static {
        excludeToIprofKeyMap.put("CALL_COUNT", "callCountProfiles");
        excludeToIprofKeyMap.put("VIRTUAL_INVOKE", "virtualInvokeProfiles");
        excludeToIprofKeyMap.put("CONDITIONAL", "conditionalProfiles");
        excludeToIprofKeyMap.put("MONITOR", "monitorProfiles");
        excludeToIprofKeyMap.put("SAMPLER", "samplingProfiles");
    }

    /**
     * Splits on commas with no trimming or case folding, and silently drops unknown tokens. For
     * example, "CALL_COUNT,MONITOR" gives [callCountProfiles, monitorProfiles], while "CALL_COUNT,
     * monitor" gives only [callCountProfiles].
     */
    private static List<String> parsePGOExcludeProfiles(String profilesString) {
        if (profilesString == null) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>();
        for (String entry : profilesString.split(",")) {
            String profileKey = excludeToIprofKeyMap.get(entry);
            if (profileKey != null) {
                result.add(profileKey);
            }
        }

        return result;
    }

    /**
     * Writes the merged, loaded profile data back out in iprof form, reusing the dumper from the
     * profiling framework.
     */
    private static void dumpToTempFile(ProfileDumper.DumpableData profileData) {
        if (!PGOOptions.PGODumpLoadedIprofPath.hasBeenSet()) {
            return;
        }
        String pgoDumpLoadedIprofPath = PGOOptions.PGODumpLoadedIprofPath.getValue();

        // The metadata is registered as a singleton before the dumper is created. Because this
        // runs only when a dump path was set, the registration happens at most once per build.
        ImageSingletons.add(Metadata.class, profileData.metadata());

        var profileDumper = ProfileDumper.create(profileData,
                        Function.identity(),
                        ProfileDumper.Options.ProfilesIncludeException.getValue(),
                        PgoInstrumentationFeature.ProfilingOptions.buildExperimentalOptions());

        ProfileDumper.dumpToFile(profileDumper, Path.of(pgoDumpLoadedIprofPath), ProfilingData.Options.ProfilingDumpVerbose.getValue());
    }

    private static Collection<AnalysisType> mergeTypesWithSameName(List<AnalysisType> analysisTypes) {
        // Keys the types by class name, and the merge function resolves collisions. Where three
        // types share a name, merge is applied pairwise in stream order.
        return analysisTypes.stream().collect(Collectors.toMap(JavaType::toClassName, Function.identity(), PGOFeature::merge)).values();
    }

    /**
     * Keeps the type whose class is in an unnamed module. If the first is unnamed it wins without
     * checking the second. If the first is named, the second must be unnamed, so two named-module
     * types with the same name stop the build with an error.
     */
    private static AnalysisType merge(AnalysisType first, AnalysisType second) {
        if (!first.getJavaClass().getModule().isNamed()) {
            return first;
        }
        GraalError.guarantee(!second.getJavaClass().getModule().isNamed(), "type %s loaded by %s and %s is in an unnamed module", first.toJavaName(), getClassLoaderName(first), getClassLoaderName(second));
        return second;
    }

    /**
     * Returns null for the bootstrap loader, which Class.getClassLoader reports as null.
     */
    private static String getClassLoaderName(AnalysisType type) {
        ClassLoader classLoader = type.getJavaClass().getClassLoader();
        return classLoader == null ? null : classLoader.getName();
    }
}
