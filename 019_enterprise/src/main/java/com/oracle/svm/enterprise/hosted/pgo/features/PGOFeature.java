/*
 * Turns on profile-guided optimization when the standard or the adopted profile option is set.
 * After analysis it builds lookup maps from the analysis universe and loads both kinds of profile
 * through one `ProfileLoader`. It then registers the combined result as the `PGOProfilesLookup`
 * image singleton. After the image is written it reads statistics back from that singleton to
 * print them or abort the build, so `afterAnalysis` must have run first.
 */
package com.oracle.svm.enterprise.hosted.pgo.features;

import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.BundleMember;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.LocatableMultiOptionValue;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.hosted.aotinliner.AOTInlinerOptions;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLFeatureOptions;
import com.oracle.svm.enterprise.hosted.pgo.ProfileUtils;
import com.oracle.svm.enterprise.hosted.pgo.loaders.ProfileLoader;
import com.oracle.svm.enterprise.hosted.pgo.profiles.CombinedPGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfile;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingLoader;
import com.oracle.svm.hosted.FeatureImpl;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jdk.vm.ci.meta.JavaType;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.UnmodifiableEconomicMap;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.hotspot.CompilerConfigurationFactory;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import org.graalvm.home.HomeFinder;
import org.graalvm.nativeimage.ImageSingletons;

@AutomaticallyRegisteredFeature
public class PGOFeature implements InternalFeature {

    public static class PGOOptions {
        /**
         * Setting this option also switches on priority inlining, node source positions,
         * context-sensitive profiles and the AOT inliner, and switches off ML profile inference.
         */
        @APIOption(name = "pgo", defaultValue = "default.iprof")
        @BundleMember(role = BundleMember.Role.Input)
        static final HostedOptionKey<LocatableMultiOptionValue.Paths> PGOEnabled = new HostedOptionKey<>(LocatableMultiOptionValue.Paths.buildWithCommaDelimiter()) {
            @Override
            public void update(EconomicMap<OptionKey<?>, Object> values, Object object) {
                super.update(values, object);
                EnterpriseCoreOptions.AOTPriorityInline.update(values, true);
                GraalOptions.TrackNodeSourcePosition.update(values, true);
                PGOOptions.PGOContextSensitivityEnabled.update(values, true);
                AOTInlinerOptions.AOTInliner.update(values, true);
                MLFeatureOptions.MLProfileOptions.MLProfileInference.update(values, false);
                // Unlike the updates above, this is a static call rather than an entry in
                // `values`.
                CompilerConfigurationFactory.setNativeImageLocationQualifier(PGO_OPTIMIZED_QUALIFIER);
            }
        };
        @BundleMember(role = BundleMember.Role.Input)
        static final HostedOptionKey<LocatableMultiOptionValue.Paths> AdoptedPGOEnabled = new HostedOptionKey<>(LocatableMultiOptionValue.Paths.buildWithCommaDelimiter()) {
            @Override
            public LocatableMultiOptionValue.Paths getValueOrDefault(UnmodifiableEconomicMap<OptionKey<?>, Object> values) {
                if (values.containsKey(this)) {
                    return (LocatableMultiOptionValue.Paths) values.get(this);
                }
                /* Fall back to the JDK profile shipped with the installation, if present. */
                Path jdkProfile = HomeFinder.getInstance().getHomeFolder()
                        .resolve("lib")
                        .resolve("svm")
                        .resolve("adopted_profiles")
                        .resolve("jdk_profile.iprof");
                if (jdkProfile.toFile().exists()) {
                    return LocatableMultiOptionValue.Paths.buildWithDefaults(jdkProfile);
                }
                return LocatableMultiOptionValue.Paths.buildWithCommaDelimiter();
            }

            @Override
            public LocatableMultiOptionValue.Paths getValue(OptionValues values) {
                // Routing through `getValueOrDefault` means reads through `OptionValues` also get
                // the installation fallback.
                return getValueOrDefault(values.getMap());
            }

            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, LocatableMultiOptionValue.Paths oldValue, LocatableMultiOptionValue.Paths newValue) {
                // Any update of the adopted paths forces node source positions on.
                GraalOptions.TrackNodeSourcePosition.update(values, true);
            }
        };
        /**
         * Checked only in `afterImageWrite`, and only when set explicitly, so the default of 0
         * never triggers an abort.
         */
        static final HostedOptionKey<Integer> PGOPointRequiredHitCount = new HostedOptionKey<>(0);
        static final HostedOptionKey<Boolean> PGOPrintStatistics = new HostedOptionKey<>(false);
        public static final HostedOptionKey<Boolean> PGOContextSensitivityEnabled = new HostedOptionKey<>(true) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // Only turning the option on has an effect: it disables context-insensitive
                // inlining, while turning it off leaves that setting as it was.
                if (newValue) {
                    PriorityInliningPhase.Options.ContextInsensitiveInlining.update(values, false);
                }
            }
        };
        static final HostedOptionKey<Long> PGOProfilesNormalizationValue = new HostedOptionKey<>(DEFAULT_PROFILES_NORMALIZATION_VALUE);
        static final HostedOptionKey<Long> PGOAdoptedProfilesNormalizationValue = new HostedOptionKey<>(DEFAULT_CACHED_PROFILES_NORMALIZATION_VALUE);
        public static final HostedOptionKey<Boolean> PGOEnableProfileNormalization = new HostedOptionKey<>(Boolean.FALSE);
    }

    /**
     * The default for standard profiles, 10^18, is ten times the adopted default, 10^17.
     */
    private static final long DEFAULT_PROFILES_NORMALIZATION_VALUE = 1_000_000_000_000_000L;
    private static final long DEFAULT_CACHED_PROFILES_NORMALIZATION_VALUE = 100_000_000_000_000L;
    private static final String PGO_OPTIMIZED_QUALIFIER = "PGO optimized";

    /**
     * This tests whether the options were set, not their values, so the adopted option's
     * installation fallback alone does not enable the feature.
     */
    public static boolean isPGOEnabled() {
        return PGOOptions.PGOEnabled.hasBeenSet() || PGOOptions.AdoptedPGOEnabled.hasBeenSet();
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return isPGOEnabled();
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        // The cast to the hosted implementation is needed to reach the analysis universe.
        AnalysisUniverse universe = ((FeatureImpl.AfterAnalysisAccessImpl) access).getUniverse();

        // Only types that pass `isProfileRelevant` are offered to the loader, while all methods
        // are.
        Collection<AnalysisType> types = universe.getTypes().stream().filter(ProfileUtils::isProfileRelevant).toList();
        // Types are keyed by class name and methods by their id as a decimal string, e.g. id 42
        // becomes "42". `Collectors.toMap` throws on duplicate keys, so two relevant types with
        // the same class name would stop the build here.
        loadProfiles(types.stream().collect(Collectors.toMap(JavaType::toClassName, e -> e)), universe.getMethods().stream().collect(Collectors.toMap(e -> Integer.toString(e.getId()), e -> e)));
    }

    private static void loadProfiles(Map<String, AnalysisType> typesByName, Map<String, AnalysisMethod> methodsById) {
        /* Load standard profiles into memory */
        PGOProfile standardProfile = null;
        // The same loader, and so the same id adapter, serves both the standard and the adopted
        // load.
        ProfilingLoader<AnalysisType, AnalysisMethod> pLoader = new ProfileLoader(typesByName, methodsById);
        if (PGOOptions.PGOEnabled.hasBeenSet()) {
            List<Path> standardProfiles = PGOOptions.PGOEnabled.getValue().values();
            // An option that was set with no paths falls back to `default.iprof`, a relative path
            // resolved against the working directory.
            if (standardProfiles.isEmpty()) {
                standardProfiles = Collections.singletonList(Path.of("default.iprof"));
            }
            standardProfile = (PGOProfile) pLoader.loadProfile(standardProfiles, PGOOptions.PGOProfilesNormalizationValue.getValue(), ProfileData.ProfileSource.PROFILED);
        }

        /* Load adopted profiles into memory */
        PGOProfile adoptedProfile = null;
        if (PGOOptions.AdoptedPGOEnabled.hasBeenSet()) {
            List<Path> cachedProfiles = (List<Path>) PGOOptions.AdoptedPGOEnabled.getValue().values();
            // This branch runs only when the option was set explicitly, so at least one path is
            // expected.
            assert cachedProfiles.size() > 0;
            adoptedProfile = (PGOProfile) pLoader.loadProfile(cachedProfiles, PGOOptions.PGOAdoptedProfilesNormalizationValue.getValue(),
                    ProfileData.ProfileSource.ADOPTED);
        }

        // Holds because `isInConfiguration` admits the feature only when one of the two guards
        // above is true. Either profile may still be null.
        assert standardProfile != null || adoptedProfile != null;
        ImageSingletons.add(PGOProfilesLookup.class, new CombinedPGOProfilesLookup(standardProfile, adoptedProfile));
    }

    @Override
    public void afterImageWrite(AfterImageWriteAccess access) {
        // An empty statistics result skips both the printing and the hit-count check.
        CombinedPGOProfilesLookup.singleton().getStatistics().ifPresent(e -> {
            // Printing needs the option to be both set and true.
            if (PGOOptions.PGOPrintStatistics.hasBeenSet() && PGOOptions.PGOPrintStatistics.getValue()) {
                System.out.println(e);
            }
            // The abort thrown inside the lambda propagates out of `ifPresent`, so the build fails
            // after the image has been written.
            if (PGOOptions.PGOPointRequiredHitCount.hasBeenSet() && e.hasInsufficientHitCount(PGOOptions.PGOPointRequiredHitCount.getValue())) {
                throw UserError.abort("Insufficient hit rate. Too many points weren't found during profile collection.");
            }
        });
    }

}
