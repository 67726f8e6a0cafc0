/*
 * Enables profile-guided optimization for the image build, either from user-supplied .iprof files
 * or from adopted profiles, and pulls other compiler options into line whenever those options are
 * set. afterRegistration parses profile documents early when the old profiling framework or
 * comparison tracing needs them. afterAnalysis matches profiles against the analysis universe's
 * profilable types and methods and registers the result as the PGOProfilesLookup image singleton,
 * through either the legacy PGOProfileStore path or the PGOData path. The two document fields
 * carry parsed profiles from registration to analysis and are nulled once loaded, and
 * afterCompilation clears the registered lookup.
 */
package com.oracle.svm.enterprise.hosted.pgo.features;

import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.core.option.BundleMember;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.core.jdk.strings.DeterministicallyGroupedInternedStrings;
import com.oracle.svm.enterprise.hosted.cai.CAICompileQueueOptions;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.heap.layout.EnterpriseImageHeapObjectSortFeature;
import com.oracle.svm.enterprise.hosted.image.EnterpriseImageHeapReasonSupport;
import com.oracle.svm.enterprise.hosted.pgo.ProfileUtils;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOLoadedProfiles;
import com.oracle.svm.enterprise.hosted.pgo.profiles.ComparisonProfileLookup;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGODataProfilesLookup;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfileStore;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.pgo.loaders.PGOProfileLoader;
import com.oracle.svm.enterprise.hosted.profiling.features.ProfilingFeature;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.enterprise.profiling.collect.ProfileDocument;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.PGOData;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.profiling.loaders.IprofContent;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingLoader;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;
import com.oracle.svm.hosted.FeatureImpl;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.hotspot.CompilerConfigurationFactory;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.vm.ci.meta.JavaType;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Active only when isPGOEnabled holds, so every hook below can assume the pgo or adopted-profile
 * option key is present in the hosted option values.
 */
@AutomaticallyRegisteredFeature
public class PGOFeature implements InternalFeature {
    /**
     * Default for PGOProfilesNormalizationValue, the normalization target the legacy loader
     * applies to user profiles; the adopted-profile default below is a tenth of it (10^17 against
     * 10^18).
     */
    private static final long DEFAULT_PROFILES_NORMALIZATION_VALUE = 1_000_000_000_000_000L;
    private static final long DEFAULT_CACHED_PROFILES_NORMALIZATION_VALUE = 100_000_000_000_000L;
    /**
     * Passed to CompilerConfigurationFactory whenever the pgo option is updated; this is a global
     * side effect outside the option values map.
     */
    private static final String PGO_OPTIMIZED_QUALIFIER = "PGO optimized";

    /**
     * Parsed user profile documents, filled in afterRegistration only for the old framework or
     * comparison tracing; whichever legacy loader consumes them sets the field back to null.
     */
    private List<ProfileDocument> collectedProfiles;
    /**
     * Parsed adopted profile documents, filled whenever AdoptedPGOEnabled was set; only
     * legacyLoadProfiles consumes and nulls them.
     */
    private List<ProfileDocument> collectedAdoptedProfiles;

    public static class PGOOptions {
        /**
         * Takes comma-delimited paths; if the resulting list is empty, getProfilePaths substitutes
         * default.iprof, which matches this API default.
         */
        @APIOption(name = "pgo", defaultValue = "default.iprof")//
        @BundleMember(role = BundleMember.Role.Input)//
        static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Paths> PGOEnabled = new HostedOptionKey<>(AccumulatingLocatableMultiOptionValue.Paths.buildWithCommaDelimiter(), PGOFeature::validatePGOOption) {
            @Override
            public void update(EconomicMap<OptionKey<?>, Object> values, Object oldValue) {
                super.update(values, oldValue);
                // O3 here agrees with validatePGOOption, which aborts if the user picks an
                // Optimize level that is not the maximum.
                SubstrateOptions.Optimize.update(values, String.valueOf(SubstrateOptions.OptimizationLevel.O3.getOptionSwitch()));
                EnterpriseCoreOptions.AOTPriorityInline.update(values, true);
                GraalOptions.TrackNodeSourcePosition.update(values, true);
                PGOOptions.PGOContextSensitivityEnabled.update(values, true);
                CAICompileQueueOptions.ContextAwareInlining.update(values, true);
                ProfileInferenceFeature.Options.MLProfileInference.update(values, false);
                CompilerConfigurationFactory.setNativeImageLocationQualifier(PGO_OPTIMIZED_QUALIFIER);
            }

        };

        /**
         * Has no API flag name; when unset it resolves to the adopted profile shipped inside the
         * running JDK, if that file exists.
         */
        @BundleMember(role = BundleMember.Role.Input)//
        static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Paths> AdoptedPGOEnabled = new HostedOptionKey<AccumulatingLocatableMultiOptionValue.Paths>(AccumulatingLocatableMultiOptionValue.Paths.buildWithCommaDelimiter()) {
            // An explicitly loaded value wins. Otherwise, with java.home at /opt/jdk, the
            // candidate is /opt/jdk/lib/svm/adopted_profiles/jdk_profile.iprof; if it exists it
            // becomes a default value, otherwise an empty path list is returned.
            public AccumulatingLocatableMultiOptionValue.Paths resolvePaths(UnmodifiableEconomicMap<OptionKey<?>, Object> loadedValues) {
                if (loadedValues.containsKey(this)) {
                    return (AccumulatingLocatableMultiOptionValue.Paths) loadedValues.get(this);
                } else {
                    Path adoptedIprofPath = Paths.get(System.getProperty("java.home")).resolve(Paths.get("lib", "svm", "adopted_profiles", "jdk_profile.iprof"));
                    if (adoptedIprofPath.toFile().exists()) {
                        return AccumulatingLocatableMultiOptionValue.Paths.buildWithDefaults(adoptedIprofPath);
                    } else {
                        return AccumulatingLocatableMultiOptionValue.Paths.buildWithCommaDelimiter();
                    }
                }
            }

            public AccumulatingLocatableMultiOptionValue.Paths resolvePathsFromValues(OptionValues loadedValues) {
                return resolvePaths(loadedValues.getMap());
            }

            // The pgo option's update turns ContextAwareInlining on while this turns it off, so
            // whichever of the two updates runs later decides the final value.
            protected void updateAdoptedDefaults(EconomicMap<OptionKey<?>, Object> values, AccumulatingLocatableMultiOptionValue.Paths oldValue, AccumulatingLocatableMultiOptionValue.Paths newValue) {
                /*
                 * Adopted profiles turn context-aware inlining off.
                 */
                CAICompileQueueOptions.ContextAwareInlining.update(values, false);

                EnterpriseCoreOptions.AOTPriorityInline.update(values, true);
                GraalOptions.TrackNodeSourcePosition.update(values, true);
            }

            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, AccumulatingLocatableMultiOptionValue.Paths oldValue, AccumulatingLocatableMultiOptionValue.Paths newValue) {
                updateAdoptedDefaults(values, oldValue, newValue);
            }

            @Override
            public AccumulatingLocatableMultiOptionValue.Paths getValueOrDefault(UnmodifiableEconomicMap<OptionKey<?>, Object> values) {
                return resolvePaths(values);
            }

            @Override
            public AccumulatingLocatableMultiOptionValue.Paths getValue(OptionValues values) {
                return resolvePathsFromValues(values);
            }
        };

        /**
         * Defaults to true; only an update to true forces
         * PriorityInliningOverridesContextSensitivity off, while false leaves that option as it
         * is.
         */
        public static final HostedOptionKey<Boolean> PGOContextSensitivityEnabled = new HostedOptionKey<Boolean>(true) {
            protected void onContextSensitivityUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                /*
                 * Enabling context sensitivity turns this priority inlining option off.
                 */
                if (newValue) {
                    PriorityInliningPhase.Options.PriorityInliningOverridesContextSensitivity.update(values, false);
                }
            }

            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                onContextSensitivityUpdate(values, oldValue, newValue);
            }

        };
        /**
         * The two normalization values are read only by the legacy loading path; the PGOData path
         * does not use them.
         */
        static final HostedOptionKey<Long> PGOProfilesNormalizationValue = new HostedOptionKey<>(DEFAULT_PROFILES_NORMALIZATION_VALUE);
        static final HostedOptionKey<Long> PGOAdoptedProfilesNormalizationValue = new HostedOptionKey<>(DEFAULT_CACHED_PROFILES_NORMALIZATION_VALUE);
        public static final HostedOptionKey<Boolean> PGOEnableProfileNormalization = new HostedOptionKey<>(false);
        public static final HostedOptionKey<Boolean> PGOPrintProfileQualityDetails = new HostedOptionKey<>(false);
        public static final HostedOptionKey<Boolean> PGOPrintProfileQuality = new HostedOptionKey<>(false);
        public static final HostedOptionKey<Boolean> PGOIgnoreVersionCheck = new HostedOptionKey<>(false);
        public static final HostedOptionKey<Boolean> PGORemoveMonitorFields = new HostedOptionKey<>(true);
        /**
         * Comma-separated mask names translated through excludeToIprofKeyMap; null means nothing
         * is excluded, and the validator requires a PGO option.
         */
        protected static final HostedOptionKey<String> PGOExcludeProfiles = new HostedOptionKey<>(null, PGOFeature::validatePGOExcludeProfiles);
        /**
         * Both this check and the one below fire only for an explicitly set option, and require a
         * PGO option and the new profiling framework.
         */
        protected static final HostedOptionKey<Boolean> PGOTraceProfileComparison = new HostedOptionKey<>(false, key -> {
            if (key.hasBeenSet()) {
                if (!PGOFeature.isPGOEnabled()) {
                    throw UserError.abort("Can't use PGOTraceProfileComparison without PGO");
                }
                if (ProfilingFeature.Options.UseOldProfilingFramework.getValue()) {
                    throw UserError.abort("Can't use PGOTraceProfileComparison old profiling framework.");
                }
            }
        });
        /**
         * An empty default; dumpToTempFile tests hasBeenSet rather than the string, so only an
         * explicit path triggers a dump.
         */
        public static final HostedOptionKey<String> PGODumpLoadedIprofPath = new HostedOptionKey<>("", key -> {
            if (key.hasBeenSet()) {
                if (!PGOFeature.isPGOEnabled()) {
                    throw UserError.abort("Can not use PGODumpLoadedIprofPath without PGO");
                }
                if (ProfilingFeature.Options.UseOldProfilingFramework.getValue()) {
                    throw UserError.abort("Can not use PGODumpLoadedIprofPath old profiling framework.");
                }
            }
        });
    }

    private static void validatePGOExcludeProfiles(HostedOptionKey<String> option) {
        // An unset mask needs no PGO option; a set mask aborts the build unless pgo or the adopted
        // option is present.
        if (option.getValue() == null) {
            return;
        }
        UserError.guarantee(PGOFeature.isPGOEnabled(), "'%s' require either '%s' or '%s'.",
                        SubstrateOptionsParser.commandArgument(PGOOptions.PGOExcludeProfiles, "MASK"),
                        SubstrateOptionsParser.commandArgument(PGOOptions.PGOEnabled, "PROFILES"),
                        SubstrateOptionsParser.commandArgument(PGOOptions.AdoptedPGOEnabled, "ADOPTED_PROFILES"));
    }

    public static boolean isPGOEnabled() {
        // Reads the hosted option values singleton, so this overload works only after those values
        // have been installed.
        return PGOFeature.isPGOEnabled(HostedOptionValues.singleton().getMap());
    }

    public static boolean isPGOEnabled(UnmodifiableEconomicMap<OptionKey<?>, Object> options) {
        // Tests key presence, not content, so an explicitly given option with an empty list still
        // counts, while the JDK file default from resolvePaths adds no key and does not enable
        // PGO.
        return options.containsKey(PGOOptions.PGOEnabled) || options.containsKey(PGOOptions.AdoptedPGOEnabled);
    }

    public static boolean isUserCollectedPGOEnabled() {
        // True only for the user pgo option; an adopted-only build returns false.
        return PGOOptions.PGOEnabled.hasBeenSet();
    }

    private static void validatePGOOption(HostedOptionKey<AccumulatingLocatableMultiOptionValue.Paths> option) {
        /*
         * PGO and instrumentation-based profiling has to be mutually exclusive
         */
        validateMutuallyExclusivePGOOptions();

        /*
         * Max optimization is assumed for all PGO builds (including PGO instrumentation), so if the
         * user sets the optimization level, we interpret such configuration as irrelevant and
         * report an error.
         */
        UserError.guarantee(!SubstrateOptions.Optimize.hasBeenSet() || SubstrateOptions.isMaximumOptimizationLevel(),
                        "Optimization level cannot be changed via '%s' when '%s' is used. Native Image enables all optimizations for PGO builds.",
                        SubstrateOptionsParser.commandArgument(SubstrateOptions.Optimize, SubstrateOptions.Optimize.getValue()),
                        SubstrateOptionsParser.commandArgument(option, option.getValue().toString()));
    }

    public static void validateMutuallyExclusivePGOOptions() {
        // Aborts when either PGO option is present together with ProfilingEnabled; PGO off, or
        // profiling off, passes.
        UserError.guarantee(!PGOFeature.isPGOEnabled() || !ProfilingFeature.Options.ProfilingEnabled.getValue(), "'%s' and '%s' cannot be used with '%s' at the same time.",
                        SubstrateOptionsParser.commandArgument(PGOOptions.PGOEnabled, PGOOptions.PGOEnabled.getValue().toString()),
                        SubstrateOptionsParser.commandArgument(PGOOptions.AdoptedPGOEnabled, PGOOptions.AdoptedPGOEnabled.getValue().toString()),
                        SubstrateOptionsParser.commandArgument(ProfilingFeature.Options.ProfilingEnabled, "+"));
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return isPGOEnabled();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // A heap laid out by the profile needs the heap reasons and deterministically grouped strings.
        if (EnterpriseImageHeapObjectSortFeature.isPGOSorting()) {
            EnterpriseImageHeapReasonSupport.ensureInstalled();
            DeterministicallyGroupedInternedStrings.ensureInstalled();
        }
        // Built without type or method maps, so this loader is used here only to parse documents,
        // not to resolve them against the universe.
        ProfilingLoader loader = new PGOProfileLoader();
        // With the new framework and no comparison tracing, user profiles are not parsed here;
        // loadProfiles reads the iprof files itself after analysis.
        if (PGOOptions.PGOEnabled.hasBeenSet() && (ProfilingFeature.Options.UseOldProfilingFramework.getValue() || PGOOptions.PGOTraceProfileComparison.getValue())) {
            this.collectedProfiles = loader.parseProfiles(getProfilePaths());
        }

        if (PGOOptions.AdoptedPGOEnabled.hasBeenSet()) {
            List<Path> adoptedProfilePaths = PGOOptions.AdoptedPGOEnabled.getValue().values();
            // hasBeenSet implies an explicit path list, so an empty list here would mean the
            // option was set without paths.
            assert !adoptedProfilePaths.isEmpty();
            this.collectedAdoptedProfiles = loader.parseProfiles(adoptedProfilePaths);
        }
    }

    /**
     * Returns null when pgo is unset, which callers treat differently from an empty list. For
     * example, pgo with no paths gives [default.iprof], and pgo=a.iprof,b.iprof gives both paths
     * in order.
     */
    public static List<Path> getProfilePaths() {
        if (!PGOOptions.PGOEnabled.hasBeenSet()) {
            return null;
        }
        List<Path> profilePaths = PGOOptions.PGOEnabled.getValue().values();
        if (profilePaths.isEmpty()) {
            // The singleton list is immutable; loadProfiles only appends to a fresh ArrayList,
            // because this method never returns an empty list.
            profilePaths = Collections.singletonList(Path.of("default.iprof"));
        }
        return profilePaths;
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        // The implementation cast is needed to reach the analysis universe.
        AnalysisUniverse universe = ((FeatureImpl.AfterAnalysisAccessImpl) access).getUniverse();
        // Only profilable types take part in matching, on both loading paths.
        List<AnalysisType> filteredTypes = universe.getTypes().stream().filter(ProfileUtils::isProfilable).toList();
        if (ProfilingFeature.Options.UseOldProfilingFramework.getValue()) {
            Map<String, AnalysisType> typesMap = filteredTypes.stream().collect(Collectors.toMap(JavaType::toClassName, type -> type, this::merge));
            // Methods are keyed by their id as a decimal string; toMap throws
            // IllegalStateException if two methods share an id, and types avoid that through
            // merge.
            Map<String, AnalysisMethod> methodMap = universe.getMethods().stream().collect(Collectors.toMap(method -> Integer.toString(method.getId()), method -> method));
            legacyLoadProfiles(typesMap, methodMap);
        } else {
            loadProfiles(universe, filteredTypes);
        }
    }

    /**
     * Returns null when no user documents were parsed; adopted profiles never feed the comparison
     * side.
     */
    private PGOProfilesLookup getLegacyCollectedProfiles(AnalysisUniverse universe, List<AnalysisType> filteredTypes) {
        // The merge function keeps one entry when two types share a class name, which happens when
        // the same class is loaded by different class loaders; the collector in afterAnalysis
        // uses the same merge function.
        Map<String, AnalysisType> typesMap = filteredTypes.stream().collect(Collectors.toMap(JavaType::toClassName, Function.identity(), this::merge));
        Map<String, AnalysisMethod> methodMap = universe.getMethods().stream().collect(Collectors.toMap(method -> Integer.toString(method.getId()), method -> method));
        PGOLoadedProfiles loadedProfile = null;
        if (collectedProfiles != null) {
            ProfilingLoader loader = new PGOProfileLoader(typesMap, methodMap);
            loadedProfile = (PGOLoadedProfiles) loader.loadProfile(collectedProfiles, PGOOptions.PGOProfilesNormalizationValue.getValue(), ProfileData.ProfileSource.PROFILED);
            collectedProfiles = null;
        }
        return loadedProfile;
    }

    private void loadProfiles(AnalysisUniverse universe, List<AnalysisType> filteredTypes) {
        // Stays PROFILED unless adopted profiles are the fallback below.
        ProfileData.ProfileSource source = ProfileData.ProfileSource.PROFILED;
        List<Path> profilePaths = PGOFeature.getProfilePaths();
        if (profilePaths == null) {
            profilePaths = new ArrayList<>();
        }
        // Adopted profiles are used only when there are no user profiles, so one build never mixes
        // the two sources on this path.
        if (profilePaths.isEmpty() && PGOOptions.AdoptedPGOEnabled.hasBeenSet()) {
            source = ProfileData.ProfileSource.ADOPTED;
            profilePaths.addAll(PGOOptions.AdoptedPGOEnabled.getValue().values());
        }
        // With neither user nor adopted profiles nothing is registered as PGOProfilesLookup, and
        // afterCompilation has nothing to release.
        if (profilePaths.isEmpty()) {
            return;
        }
        List<IprofContent> iprofs = new ArrayList<>();
        for (Path profilePath : profilePaths) {
            // Each file is parsed on its own; parse errors abort the build through UserError, and
            // the version check can be skipped with PGOIgnoreVersionCheck.
            iprofs.add(IprofContent.parseFromIprof(profilePath,
                            (msg) -> UserError.abort(msg),
                            PGOOptions.PGOIgnoreVersionCheck.getValue(),
                            parsePGOExcludeProfiles(PGOOptions.PGOExcludeProfiles.getValue())));

        }
        // The mapper's global-ID tables are filled while the PGOData is built and then shared with
        // the lookup, which resolves IDs back to analysis types and methods.
        PGODataProfilesLookup.IDMapper callbacks = new PGODataProfilesLookup.IDMapper();
        // Unmatched entries are reported to ProfileQuality as (mismatched - expected, mismatched);
        // for example, expected 10 and mismatched 12 become updateProfileRelevance(2, 12).
        PGOData pgoData = new PGOData.Builder(iprofs).setUniverseTypesAndMethods(filteredTypes, universe.getMethods(), callbacks.globalIDToAnalysisType(), callbacks.globalIDToAnalysisMethod()).setSource(source).setUnmatchedEntriesConsumer(
                        (expected, mismatched) -> PGOApplyProfilesPhase.ProfileQuality.updateProfileRelevance(mismatched - expected, mismatched)).trackUnmatchedTypes(callbacks.unresolvedJavaTypeMap())
                        .setPrintDroppedContexts(PGOOptions.PGOPrintProfileQualityDetails.getValue()).build();
        PGODataProfilesLookup lookup = new PGODataProfilesLookup(pgoData, callbacks);

        // Without tracing the lookup is registered directly; with tracing it is wrapped together
        // with the legacy result so both can be compared.
        PGOProfilesLookup costModel = lookup;
        if (PGOOptions.PGOTraceProfileComparison.getValue()) {
            /*
             * comparing with the default (old profiling framework) implementation
             */
            costModel = new ComparisonProfileLookup(getLegacyCollectedProfiles(universe, filteredTypes), lookup);
        }
        // afterAnalysis takes either this path or legacyLoadProfiles, so the lookup is registered
        // at most once per build.
        ImageSingletons.add(PGOProfilesLookup.class, costModel);
        // The dump runs after registration, and it is the point where dumpToTempFile registers the
        // Metadata singleton.
        dumpToTempFile(pgoData);
    }

    /**
     * Maps user mask names to iprof section keys; names missing from this map are dropped without
     * an error.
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
     * Names must match exactly, with no trimming or case folding. For example,
     * "CALL_COUNT,MONITOR,FOO" yields [callCountProfiles, monitorProfiles], and " MONITOR" with a
     * leading space yields nothing.
     */
    private static List<String> parsePGOExcludeProfiles(String excludeProfilesString) {
        if (excludeProfilesString == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (String excludedProfile : excludeProfilesString.split(",")) {
            String iprofKey = excludeToIprofKeyMap.get(excludedProfile);
            if (iprofKey != null) {
                result.add(iprofKey);
            }
        }
        return result;
    }

    private static void dumpToTempFile(ProfileDumper.DumpableData data) {
        // Does nothing unless a dump path was given explicitly; PGOFeature's validator already
        // ensures PGO and the new framework in that case.
        if (!PGOOptions.PGODumpLoadedIprofPath.hasBeenSet()) {
            return;
        }
        String pathStr = PGOOptions.PGODumpLoadedIprofPath.getValue();
        // Registers Metadata as an image singleton, so this may run only once per build.
        ImageSingletons.add(Metadata.class, data.metadata());
        // ProfileInstanceOfChecks selects a dumper that also writes instanceof profiles; both
        // dumpers map elements by identity and include exception profiles only if
        // ProfilesIncludeException is set.
        ProfileDumper dumper = ProfilingOptions.ProfileInstanceOfChecks.getValue() ? new ProfileDumper.Experimental.WithInstanceOfProfiles(data, Function.identity(),
                        ProfileDumper.Options.ProfilesIncludeException.getValue()) : ProfileDumper.createDefault(data, Function.identity(), ProfileDumper.Options.ProfilesIncludeException.getValue());
        ProfileDumper.dumpToFile(dumper, Path.of(pathStr), ProfilingRuntimeProfile.Options.ProfilingDumpVerbose.getValue());
    }

    private static String getClassLoaderName(AnalysisType t) {
        ClassLoader classLoader = t.getJavaClass().getClassLoader();
        // Classes of the bootstrap loader report a null loader, which is printed as the string
        // "null" in error messages.
        return classLoader != null ? classLoader.getName() : "null";
    }

    private AnalysisType merge(AnalysisType t1, AnalysisType t2) {
        // Prefers a type from an unnamed module: if t1 is unnamed it wins regardless of t2; if t1
        // is named, t2 must be unnamed or the build fails.
        if (!t1.getJavaClass().getModule().isNamed()) {
            return t1;
        } else {
            GraalError.guarantee(!t2.getJavaClass().getModule().isNamed(), "type %s loaded by %s and %s is in an unnamed module",
                            t1.toJavaName(), getClassLoaderName(t1), getClassLoaderName(t2));
            return t2;
        }
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        /*
         * Release the loaded profile data once the compilation is over.
         */
        if (ImageSingletons.contains(PGOProfilesLookup.class)) {
            PGOProfilesLookup costModel = ImageSingletons.lookup(PGOProfilesLookup.class);
            costModel.clear();
        }
    }

    /**
     * Transforms collected profiles (which have format values of type String) into loaded
     * profiles (which have format values of type AnalysisType or AnalysisMethod).
     *
     */
    private void legacyLoadProfiles(Map<String, AnalysisType> typesMap, Map<String, AnalysisMethod> methodMap) {
        PGOLoadedProfiles profiles = null;
        PGOLoadedProfiles cachedProfiles = null;
        ProfilingLoader loader = new PGOProfileLoader(typesMap, methodMap);

        // Non-null only when pgo was set, since afterRegistration parses user profiles on the old
        // framework path.
        if (collectedProfiles != null) {
            profiles = (PGOLoadedProfiles) loader.loadProfile(collectedProfiles, PGOOptions.PGOProfilesNormalizationValue.getValue(), ProfileData.ProfileSource.PROFILED);
            collectedProfiles = null;
        }

        if (collectedAdoptedProfiles != null) {
            cachedProfiles = (PGOLoadedProfiles) loader.loadProfile(collectedAdoptedProfiles, PGOOptions.PGOAdoptedProfilesNormalizationValue.getValue(), ProfileData.ProfileSource.ADOPTED);
            collectedAdoptedProfiles = null;
        }

        // At least one source must have loaded, which isPGOEnabled together with
        // afterRegistration's parsing guarantees for the old framework.
        assert profiles != null || cachedProfiles != null;

        ImageSingletons.add(PGOProfilesLookup.class, new PGOProfileStore(profiles, cachedProfiles, PGOOptions.PGOExcludeProfiles.getValue()));
    }
}
