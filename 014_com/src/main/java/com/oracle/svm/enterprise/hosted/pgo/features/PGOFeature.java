/*
 * Adds profile-guided optimization to an image build: it defines the options that name
 * user-collected or adopted .iprof profiles, forces the compiler settings such builds depend on,
 * and loads the profiles into an image singleton. Setting the user profile option rewrites related
 * options in its update hook, and its validator then fails the build if any of them was turned
 * back by the user. The feature takes part in the build only while either profile option is
 * present in the hosted option map. After analysis, supported reachable types are reduced to one
 * per class name, the profile files are parsed and matched against the analysis universe, and the
 * result is registered as a PGOProfilesLookup, which afterHeapLayout clears again. The loaded data
 * can optionally be written back out to a file.
 */
package com.oracle.svm.enterprise.hosted.pgo.features;

import static com.oracle.svm.core.util.UserError.guarantee;
import static com.oracle.svm.shared.option.SubstrateOptionsParser.commandArgument;

import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.jdk.SystemPropertiesSupport;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.enterprise.core.jdk.strings.DeterministicallyGroupedInternedStrings;
import com.oracle.svm.enterprise.hosted.cai.CAICompileQueueOptions;
import com.oracle.svm.enterprise.hosted.heap.layout.EnterpriseImageHeapObjectSortFeature;
import com.oracle.svm.enterprise.hosted.image.EnterpriseImageHeapReasonSupport;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.pgo.PGOUtils;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGODataProfilesLookup;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.PGOData;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.enterprise.profiling.loaders.IprofContent;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.option.APIOption;
import com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.shared.option.BundleMember;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;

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

@AutomaticallyRegisteredFeature
public class PGOFeature implements InternalFeature {

    /**
     * Used as a libgraal runtime property name, set with an empty string as its value in
     * beforeAnalysis whenever PGO is enabled.
     */
    private static final String PGO_OPTIMIZED_QUALIFIER = "PGO optimized";

    public static class Options {
        /**
         * Values are split on commas, so one argument can name several profile files; when the
         * option is set without any path, getProfilePaths falls back to default.iprof.
         */
        @APIOption(name = "pgo", defaultValue = "default.iprof") //
        @BundleMember(role = BundleMember.Role.Input) //
        static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Paths> PGOEnabled = new HostedOptionKey<>(AccumulatingLocatableMultiOptionValue.Paths.buildWithCommaDelimiter(),
                        PGOFeature::validatePGOOption) {

            // The superclass update runs first so the paths are stored, then the settings PGO
            // relies on are forced: optimization level O3, priority and context-aware inlining on,
            // node source positions tracked, graph cache off, and both ML inference modes off.
            // validatePGOOption later checks that none of these were overridden.
            @Override
            public void update(EconomicMap<OptionKey<?>, Object> values, Object v) {
                super.update(values, v);
                SubstrateOptions.Optimize.update(values, String.valueOf(SubstrateOptions.OptimizationLevel.O3.getOptionSwitch()));

                // Inlining flags
                SubstrateEnterpriseOptions.AOTPriorityInline.update(values, true);
                GraalOptions.TrackNodeSourcePosition.update(values, true);
                PriorityInliningPhase.Options.UseGraphCache.update(values, false);
                CAICompileQueueOptions.ContextAwareInlining.update(values, true);

                // ML flags
                ProfileInferenceFeature.Options.MLProfileInference.update(values, false);
                ProfileInferenceFeature.Options.MLCallCountProfileInference.update(values, false);
            }
        };

        @BundleMember(role = BundleMember.Role.Input) //
        static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Paths> AdoptedPGOEnabled = new HostedOptionKey<>(AccumulatingLocatableMultiOptionValue.Paths.buildWithCommaDelimiter()) {
            // When not set explicitly, the value defaults to
            // lib/svm/adopted_profiles/jdk_profile.iprof under java.home if that file exists,
            // otherwise to an empty path list; the file system is checked again on every call.
            @Override
            public AccumulatingLocatableMultiOptionValue.Paths getValue(OptionValues values) {
                if (hasBeenSet(values)) {
                    return super.getValue(values);
                } else {
                    Path javaHome = Paths.get(System.getProperty("java.home"));
                    Path profilePath = javaHome.resolve(Paths.get("lib", "svm", "adopted_profiles", "jdk_profile.iprof"));
                    if (profilePath.toFile().exists()) {
                        return AccumulatingLocatableMultiOptionValue.Paths.buildWithDefaults(profilePath);
                    } else {
                        return AccumulatingLocatableMultiOptionValue.Paths.buildWithCommaDelimiter();
                    }
                }
            }

            // Unlike PGOEnabled, adopted profiles switch context-aware inlining off while still
            // enabling priority inlining and source position tracking; optimization level and ML
            // options are left untouched.
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, AccumulatingLocatableMultiOptionValue.Paths oldValue, AccumulatingLocatableMultiOptionValue.Paths newValue) {
                // Inlining flags
                CAICompileQueueOptions.ContextAwareInlining.update(values, false);
                SubstrateEnterpriseOptions.AOTPriorityInline.update(values, true);
                GraalOptions.TrackNodeSourcePosition.update(values, true);
            }
        };
        public static final HostedOptionKey<Boolean> PGOPrintProfileQualityDetails = new HostedOptionKey<>(false);
        public static final HostedOptionKey<Boolean> PGOPrintProfileQuality = new HostedOptionKey<>(false);
        public static final HostedOptionKey<Boolean> PGOIgnoreVersionCheck = new HostedOptionKey<>(false);

        /**
         * Holds comma-separated names from excludeToIprofKeyMap; null means nothing is excluded.
         * Setting it is also one of the conditions under which validatePGOOption lets ML profile
         * inference stay on.
         */
        protected static final HostedOptionKey<String> PGOExcludeProfiles = new HostedOptionKey<>(null, PGOFeature::validatePGOExcludeProfiles);
        protected static final HostedOptionKey<Boolean> PGOTraceProfileComparison = new HostedOptionKey<>(false, key -> {
            if (key.hasBeenSet() && !isPGOEnabled()) {
                throw UserError.abort("Can't use PGOTraceProfileComparison without PGO");
            }
        });

        /**
         * The empty default is never used as a path, because dumpToTempFile only writes when this
         * option was set explicitly.
         */
        public static final HostedOptionKey<String> PGODumpLoadedIprofPath = new HostedOptionKey<>("", key -> {
            if (key.hasBeenSet() && !isPGOEnabled()) {
                throw UserError.abort("Can not use PGODumpLoadedIprofPath without PGO");
            }
        });
        public static final HostedOptionKey<Boolean> PGORemoveMonitorFields = new HostedOptionKey<>(true);
    }

    /**
     * A null value means the option is absent and there is nothing to check; otherwise one of the
     * two profile options must also be present or the build fails.
     */
    private static void validatePGOExcludeProfiles(HostedOptionKey<String> pgoExcludeProfiles) {
        if (pgoExcludeProfiles.getValue() == null) {
            return;
        }
        guarantee(isPGOEnabled(), "'%s' require either '%s' or '%s'.",
                        commandArgument(Options.PGOExcludeProfiles, "MASK"),
                        commandArgument(Options.PGOEnabled, "PROFILES"),
                        commandArgument(Options.AdoptedPGOEnabled, "ADOPTED_PROFILES"));
    }

    public static boolean isPGOEnabled() {
        return isPGOEnabled(HostedOptionValues.singleton().get().getMap());
    }

    /**
     * Tests key presence in the map, not the stored value, so an option present with an empty path
     * list still counts as enabled.
     */
    public static boolean isPGOEnabled(UnmodifiableEconomicMap<OptionKey<?>, Object> optionMap) {
        return optionMap.containsKey(Options.PGOEnabled) || optionMap.containsKey(Options.AdoptedPGOEnabled);
    }

    /**
     * Adopted profiles alone make this false; only the user profile option counts.
     */
    public static boolean isUserCollectedPGOEnabled() {
        return Options.PGOEnabled.hasBeenSet();
    }

    public static boolean isPGOHeapLayoutingEnabled() {
        return isPGOEnabled() && EnterpriseImageHeapObjectSortFeature.isPGOSorting();
    }

    /**
     * Runs as the PGOEnabled validator, after its update hook has forced the related options; each
     * guarantee fails the build with a user error naming the conflicting flag. For example, an
     * explicit Optimize value below the maximum level fails the first check, while an explicit
     * maximum level passes.
     */
    private static void validatePGOOption(HostedOptionKey<AccumulatingLocatableMultiOptionValue.Paths> isPGOEnabled) {
        if (!isPGOEnabled.hasBeenSet()) {
            return;
        }
        validateMutuallyExclusivePGOOptions();
        guarantee(!SubstrateOptions.Optimize.hasBeenSet() || SubstrateOptions.isMaximumOptimizationLevel(),
                        "Optimization level cannot be changed via '%s' when '%s' is used. Native Image enables all optimizations for PGO builds.",
                        commandArgument(SubstrateOptions.Optimize, SubstrateOptions.Optimize.getValue()), commandArgument(isPGOEnabled, isPGOEnabled.getValue().toString()));
        guarantee(SubstrateEnterpriseOptions.AOTPriorityInline.getValue(),
                        "Cannot disable priority inlining via '%s' when '%s' is used. Native Image enables all optimizations for PGO builds.",
                        commandArgument(SubstrateEnterpriseOptions.AOTPriorityInline, "-"), commandArgument(isPGOEnabled, isPGOEnabled.getValue().toString()));
        guarantee(CAICompileQueueOptions.ContextAwareInlining.getValue(), "Cannot disable context-aware inlining via '%s' when '%s' is used.",
                        commandArgument(CAICompileQueueOptions.ContextAwareInlining, "-"), commandArgument(isPGOEnabled, isPGOEnabled.getValue().toString()));
        // ML profile inference may stay on beside PGO only when ML inference logging is active or
        // PGOExcludeProfiles is set; ML call count inference is rejected in every case by the next
        // check.
        guarantee(!ProfileInferenceFeature.Options.MLProfileInference.getValue() || ProfileInferenceFeature.shouldLogMLProfileInference() || Options.PGOExcludeProfiles.hasBeenSet(),
                        "Cannot enable ML profile inference via '%s' when '%s' is used, unless ML debug mode is active or '%s' is set. Native Image allows ML inference to run alongside dynamic profiling in ML debug mode or when profile-inference-pgo is enabled via '%s'." +
                                        " To enable ML debug mode, add the following flag to your command: '%s'.",
                        commandArgument(ProfileInferenceFeature.Options.MLProfileInference, "+"), commandArgument(isPGOEnabled, isPGOEnabled.getValue().toString()),
                        commandArgument(Options.PGOExcludeProfiles, "MASK"), commandArgument(Options.PGOExcludeProfiles, "MASK"),
                        commandArgument(ProfileInferenceFeature.Options.LogMLInference, "FILE"));
        guarantee(!ProfileInferenceFeature.Options.MLCallCountProfileInference.getValue(), "Cannot enable ML call count profile inference via '%s' when '%s' is used.",
                        commandArgument(ProfileInferenceFeature.Options.MLCallCountProfileInference, "+"), commandArgument(isPGOEnabled, isPGOEnabled.getValue().toString()));
        OptionValues optionValues = HostedOptionValues.singleton().get();
        guarantee(GraalOptions.TrackNodeSourcePosition.getValue(optionValues), "Cannot disable tracking of node source positions via '%s' when '%s' is used.",
                        commandArgument(GraalOptions.TrackNodeSourcePosition, "-"), commandArgument(isPGOEnabled, isPGOEnabled.getValue().toString()));
        guarantee(!PriorityInliningPhase.Options.UseGraphCache.getValue(optionValues), "Cannot enable graph cache via '%s' when '%s' is used.",
                        commandArgument(PriorityInliningPhase.Options.UseGraphCache, "+"), commandArgument(isPGOEnabled, isPGOEnabled.getValue().toString()));
    }

    /**
     * Profile collection and profile use exclude each other, so either profile option together
     * with ProfilingEnabled fails the build.
     */
    public static void validateMutuallyExclusivePGOOptions() {
        guarantee(!isPGOEnabled() || !ProfilingOptions.ProfilingEnabled.getValue(), "'%s' and '%s' cannot be used with '%s' at the same time." //
                        , commandArgument(Options.PGOEnabled, Options.PGOEnabled.getValue().toString()) //
                        , commandArgument(Options.AdoptedPGOEnabled, Options.AdoptedPGOEnabled.getValue().toString()) //
                        , commandArgument(ProfilingOptions.ProfilingEnabled, "+"));
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return isPGOEnabled();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Profile-driven heap sorting also installs heap-reason support and deterministic grouping
        // of interned strings, right after the feature is registered.
        if (isPGOHeapLayoutingEnabled()) {
            EnterpriseImageHeapReasonSupport.ensureInstalled();
            DeterministicallyGroupedInternedStrings.ensureInstalled();
        }
    }

    /**
     * Returns null when the user profile option was not set, which lets loadProfiles tell that
     * case apart; an option set with no paths yields default.iprof, so the returned list is never
     * empty.
     */
    public static List<Path> getProfilePaths() {
        if (!Options.PGOEnabled.hasBeenSet()) {
            return null;
        }
        List<Path> profileFiles = Options.PGOEnabled.getValue().values();
        if (profileFiles.isEmpty()) {
            profileFiles = Collections.singletonList(Path.of("default.iprof"));
        }
        return profileFiles;
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        if (isPGOEnabled()) {
            SystemPropertiesSupport.singleton().setLibGraalRuntimeProperty(PGO_OPTIMIZED_QUALIFIER, "");
        }
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        AnalysisUniverse universe = ((FeatureImpl.AfterAnalysisAccessImpl) access).getUniverse();

        // keep only the types that PGO supports
        List<AnalysisType> reachableTypes = universe.getTypes().stream().filter(PGOUtils::isSupportedType).toList();

        /*
         * All profiles are loaded into one `PGOData` block keyed by type name, so types that share
         * a name (e.g., defined by different class loaders) are merged into a single entry first.
         */
        Collection<AnalysisType> values = mergeTypesWithSameName(reachableTypes);

        // Runs after analysis so that only types and methods the analysis reached are matched
        // against the profiles.
        loadProfiles(universe, values);
    }

    @Override
    public void afterHeapLayout(AfterHeapLayoutAccess access) {
        ((PGOProfilesLookup) ImageSingletons.lookup(PGOProfilesLookup.class)).clear();
    }

    /**
     * User-collected profiles take precedence; adopted ones are used only when the user option was
     * not set, and the data source is then marked ADOPTED instead of PROFILED. When neither yields
     * a file, no lookup singleton is installed.
     */
    private static void loadProfiles(AnalysisUniverse universe, Collection<AnalysisType> reachableTypes) {
        ProfileData.ProfileSource source = ProfileData.ProfileSource.PROFILED;

        List<Path> profileFiles = getProfilePaths();
        if (profileFiles == null) {
            profileFiles = new ArrayList<>();
        }
        // profileFiles can be empty here only when getProfilePaths returned null, so addAll always
        // targets the fresh ArrayList, never the singleton list.
        if (profileFiles.isEmpty() && Options.AdoptedPGOEnabled.hasBeenSet()) {
            source = ProfileData.ProfileSource.ADOPTED;
            profileFiles.addAll(Options.AdoptedPGOEnabled.getValue().values());
        }
        if (profileFiles.isEmpty()) {
            return;
        }

        List<IprofContent> iprofs = new ArrayList<>();
        for (Path profileFile : profileFiles) {
            // Every file is parsed with the same version-check flag and the same exclude list;
            // errors found by the parser are reported through UserError::abort.
            iprofs.add(IprofContent.parseFromIprof(profileFile, UserError::abort, Options.PGOIgnoreVersionCheck.getValue(), parsePGOExcludeProfiles(Options.PGOExcludeProfiles.getValue())));
        }

        // The mapper's ID maps are handed to the builder, and the same mapper goes to the lookup,
        // so IDs resolved while building stay resolvable through the lookup.
        PGODataProfilesLookup.IDMapper idToAnalysisElement = new PGODataProfilesLookup.IDMapper();

        PGOData.Builder builder = new PGOData.Builder(iprofs);
        // The unmatched-entries callback reports matched versus total entries to the
        // profile-quality tracking; for example, 100 entries with 20 unmatched call
        // updateProfileRelevance(80, 100).
        PGOData profile = builder.setUniverseTypesAndMethods(reachableTypes, universe.getMethods(), idToAnalysisElement.globalIDToAnalysisType(), idToAnalysisElement.globalIDToAnalysisMethod())
                        .setSource(source)
                        .setUnmatchedEntriesConsumer((numOfUnmatchedEntries, numOfEntries) -> PGOApplyProfilesPhase.ProfileQuality.updateProfileRelevance(numOfEntries - numOfUnmatchedEntries, numOfEntries))
                        .trackUnmatchedTypes(idToAnalysisElement.unresolvedJavaTypeMap())
                        .setPrintDroppedContexts(Options.PGOPrintProfileQualityDetails.getValue())
                        .build();

        PGOProfilesLookup lookup = new PGODataProfilesLookup(profile, idToAnalysisElement);
        // Registered under the PGOProfilesLookup key, which afterHeapLayout looks up to clear it.
        ImageSingletons.add(PGOProfilesLookup.class, lookup);

        dumpToTempFile(profile);
    }

    /**
     * Maps the user-facing exclude names accepted by PGOExcludeProfiles to the section keys passed
     * to the .iprof parser.
     */
    private static final Map<String, String> excludeToIprofKeyMap = new HashMap<>();

    static {
        excludeToIprofKeyMap.put("CALL_COUNT", "callCountProfiles");
        excludeToIprofKeyMap.put("VIRTUAL_INVOKE", "virtualInvokeProfiles");
        excludeToIprofKeyMap.put("CONDITIONAL", "conditionalProfiles");
        excludeToIprofKeyMap.put("MONITOR", "monitorProfiles");
        excludeToIprofKeyMap.put("SAMPLER", "samplingProfiles");
        excludeToIprofKeyMap.put("INSTANCEOF", "instanceOfProfiles");
        excludeToIprofKeyMap.put("VIRTUAL_INVOKE_METHOD", "virtualInvokeMethodProfiles");
        excludeToIprofKeyMap.put("IMAGE_HEAP_ACCESS", "imageHeapAccessProfiles");
    }

    /**
     * Unknown names are dropped silently and matching is case-sensitive; for example
     * "CALL_COUNT,monitor,MONITOR" yields callCountProfiles and monitorProfiles, and an empty
     * string yields an empty list.
     */
    private static List<String> parsePGOExcludeProfiles(String excludeProfiles) {
        if (excludeProfiles == null) {
            return Collections.emptyList();
        }
        List<String> iprofKeysToExclude = new ArrayList<>();
        for (String profile : excludeProfiles.split(",")) {
            String jsonKey = excludeToIprofKeyMap.get(profile);
            if (jsonKey != null) {
                iprofKeysToExclude.add(jsonKey);
            }
        }
        return iprofKeysToExclude;
    }

    /**
     * Writes the single PGOData built from all input files, after exclusions and matching, to the
     * path given by PGODumpLoadedIprofPath; it does nothing when that option was not set.
     */
    private static void dumpToTempFile(ProfileDumper.DumpableData profile) {
        if (!Options.PGODumpLoadedIprofPath.hasBeenSet()) {
            return;
        }
        String path = Options.PGODumpLoadedIprofPath.getValue();
        // The profile's metadata is registered as an image singleton before the dumper is created,
        // and only when a dump is requested.
        ImageSingletons.add(Metadata.class, profile.metadata());
        ProfileDumper dumper = ProfileDumper.create(profile, Function.identity(), ProfileDumper.Options.ProfilesIncludeException.getValue(), ProfilingOptions.enabledExperimentalOptions(),
                        ProfilingOptions.PrintAccessedCAHPsStats.getValue());
        ProfileDumper.dumpToFile(dumper, Path.of(path), ProfilingData.Options.ProfilingDumpVerbose.getValue());
    }

    /**
     * Merges the Java types that have the same name into one type per name.
     *
     * If the first type is not in a named module, it is kept. Otherwise the second type, which must
     * not be in a named module, is kept.
     */
    private static Collection<AnalysisType> mergeTypesWithSameName(List<AnalysisType> reachableTypes) {
        // toMap calls merge on each name collision in stream order, so three same-named types are
        // reduced pairwise, with the result of the first pair meeting the third; the returned
        // values come from a map and do not keep the input order.
        Map<String, AnalysisType> nameToAnalysisType = reachableTypes.stream().collect(
                        Collectors.toMap(JavaType::toClassName,
                                        Function.identity(),
                                        PGOFeature::merge));
        return nameToAnalysisType.values();
    }

    /**
     * When both types are in unnamed modules the first one is kept; when both are in named modules
     * the guarantee fails with the two class loader names.
     */
    private static AnalysisType merge(AnalysisType type1, AnalysisType type2) {
        if (!type1.getJavaClass().getModule().isNamed()) {
            return type1;
        } else {
            GraalError.guarantee(!type2.getJavaClass().getModule().isNamed(),
                            "type %s loaded by %s and %s is in an unnamed module", type1.toJavaName(), getClassLoaderName(type1), getClassLoaderName(type2));
            return type2;
        }
    }

    /**
     * Class.getClassLoader returns null for the bootstrap loader, and ClassLoader.getName can
     * itself return null for an unnamed loader, so callers may receive null either way.
     */
    private static String getClassLoaderName(AnalysisType type) {
        Class<?> c = type.getJavaClass();
        ClassLoader cl = c.getClassLoader();
        return cl == null ? null : cl.getName();
    }
}
