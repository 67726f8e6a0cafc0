/*
 * Declares the hosted options that control PGO instrumentation, coverage, sampling and
 * experimental profiling, with helpers that combine their values. The update hooks on the keys
 * rewrite related entries in the option map as soon as a profiling option is set. This forces O2,
 * source positions on, trivial inlining off and ML inference off. The validator functions passed
 * to the keys then check the resulting values and abort the build with a user error when a
 * conflicting setting remains. The static query methods read the final values for the rest of the
 * build.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.enterprise.hosted.image.EnterpriseImageHeapReasonSupport;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.enterprise.profiling.framework.ExperimentalOptions;
import com.oracle.svm.shared.option.APIOption;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.shared.option.SubstrateOptionsParser;

import java.util.EnumSet;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.loop.phases.LoopSafepointEliminationPhase;
import jdk.graal.compiler.options.OptionKey;

import org.graalvm.collections.EconomicMap;

/**
 * Static holder for option keys and helpers; the private constructor at the end prevents
 * instances.
 */
public final class ProfilingOptions {

    /**
     * The only optimization level an instrumented build accepts: the ProfilingEnabled hook
     * switches to it, and validateProfilingOption rejects any other level.
     */
    public static final SubstrateOptions.OptimizationLevel PGO_INSTRUMENT_OPTIMIZATION_LEVEL = SubstrateOptions.OptimizationLevel.O2;

    /**
     * Exposed as --pgo-instrument; turning it on rewrites many dependent options in the map before
     * validation.
     */
    @APIOption(name = "pgo-instrument")
    public static final HostedOptionKey<Boolean> ProfilingEnabled = new HostedOptionKey<>(false, ProfilingOptions::validateProfilingOption) {
        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            // Only enabling reacts; setting it to false leaves every other option as it is.
            if (newValue) {
                // Only when the map already holds an optimization level entry: a level other than
                // "2" is replaced by O2's switch, and four debug and inlining options are reset to
                // their defaults before the forced values below overwrite two of them.
                Object optLevelSet = values.get(SubstrateOptions.Optimize);
                if (optLevelSet != null) {
                    if (!optLevelSet.equals("2")) {
                        SubstrateOptions.Optimize.update(values, PGO_INSTRUMENT_OPTIMIZATION_LEVEL.getOptionSwitch());
                    }
                    GraalOptions.TrackNodeSourcePosition.update(values, GraalOptions.TrackNodeSourcePosition.getDefaultValue());
                    SubstrateOptions.IncludeNodeSourcePositions.update(values, SubstrateOptions.IncludeNodeSourcePositions.getDefaultValue());
                    SubstrateOptions.SourceLevelDebug.update(values, SubstrateOptions.SourceLevelDebug.getDefaultValue());
                    SubstrateOptions.AOTTrivialInline.update(values, SubstrateOptions.AOTTrivialInline.getDefaultValue());
                }

                // Force the settings that instrumentation requires
                GraalOptions.TrackNodeSourcePosition.update(values, true);
                SubstrateOptions.AOTTrivialInline.update(values, false);

                // Disable other features for instrumented builds
                SubstrateEnterpriseOptions.AOTPriorityInline.update(values, true);
                LoopSafepointEliminationPhase.Options.RemoveLoopSafepoints.update(values, false);
                SubstratePriorityInliningPhase.PriorityInliningOptions.UseIPEA.update(values, false);
                // Forcing the four ML options off here lets the matching guarantees in
                // validateProfilingOption pass, unless a later update sets one of them back to
                // true.
                ProfileInferenceFeature.Options.MLProfileInference.update(values, false);
                ProfileInferenceFeature.Options.MLCallCountProfileInference.update(values, false);
                ProfileInferenceFeature.Options.MLGraphFeaturesExtraction.update(values, false);
                ProfileInferenceFeature.Options.MLExtractCallGraphFeatures.update(values, false);

                // Set ProfileInstanceOfChecks to false when ClosedTypeWorldHubLayout is enabled (be it
                // by default or by the user), unless the user set it explicitly
                if ((Boolean) values.get(SubstrateOptions.ClosedTypeWorldHubLayout, SubstrateOptions.ClosedTypeWorldHubLayout.getDefaultValue())) {
                    // containsKey only sees entries already in the map, so the false is written
                    // only when no ProfileInstanceOfChecks value has been recorded yet.
                    if (!values.containsKey(ProfileInstanceOfChecks)) {
                        ProfileInstanceOfChecks.update(values, false);
                    }
                }
            }
        }
    };

    /**
     * Profiling framework configures options using this prefix list in order to decide which
     * methods to profile.
     */
    public static final HostedOptionKey<String> ProfilingPackagePrefixes = new HostedOptionKey<>(null);

    public static final HostedOptionKey<Boolean> ProfilingRDPID = new HostedOptionKey<>(false);

    /**
     * Use 32-bit profiling counters.
     */
    static final HostedOptionKey<Boolean> PGOUse32BitCounters = new HostedOptionKey<>(false);
    /**
     * Print the profiling forest.
     */
    static final HostedOptionKey<Boolean> PrintProfilingForest = new HostedOptionKey<>(false);

    // Coverage related options.

    /**
     * Track the coverage of an instrumented image.
     */
    public static final HostedOptionKey<Boolean> ProfilingLCOV = new HostedOptionKey<>(false, optionKey -> {
        // Checked only when the user set the option; requesting coverage while ProfilingEnabled is
        // false aborts the build.
        if (optionKey.hasBeenSet()) {
            if (optionKey.getValue() && !ProfilingEnabled.getValue()) {
                throw UserError.invalidOptionValue(optionKey, optionKey.getValue(),
                        "To track the coverage of instrumented images, the instrumentation itself must be enabled via --pgo-instrument");
            }
        }
    });

    /**
     * Whether to add profile dump hooks.
     */
    public static final HostedOptionKey<Boolean> ProfilingEnableProfileDumpHooks = new HostedOptionKey<>(true);

    // Experimental options.

    /**
     * Record timestamps of method executions.
     */
    public static final HostedOptionKey<Boolean> ProfileMethodTimestamps = new HostedOptionKey<>(false, optionKey -> {
        // Timestamps are rejected with 32-bit counters; this check runs whether or not the option
        // was set explicitly.
        if (PGOUse32BitCounters.getValue() && optionKey.getValue()) {
            throw UserError.abort("%s experimental option doesn't support 32bit size counters. Please disable %s.",
                            ExperimentalOptions.Values.Timestamps.name(), PGOUse32BitCounters.getName());
        }
    }) {
        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            // Runs on any update, including setting it to false, so the version check is always
            // ignored once this option appears.
            PGOFeature.PGOOptions.PGOIgnoreVersionCheck.update(values, true);
        }
    };

    /**
     * Whether the profiling instrumentation records profiles of {@code instanceof}-style checks.
     */
    public static final HostedOptionKey<Boolean> ProfileInstanceOfChecks = new HostedOptionKey<>(true);

    /**
     * Whether the profiling instrumentation records profiles of object accesses.
     */
    public static final HostedOptionKey<Boolean> ProfileObjectAccesses = new HostedOptionKey<>(false, ProfilingOptions::validateProfileObjectAccessesOption) {
        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            // The base hook runs first; everything below applies only when the option is turned
            // on.
            super.onValueUpdate(values, oldValue, newValue);

            if (!newValue) {
                return;
            }

            // Like the timestamp option, object access profiles disable the PGO version check.
            PGOFeature.PGOOptions.PGOIgnoreVersionCheck.update(values, true);

            // Turns off the options that validateObjectProfilingOptions rejects, so enabling this
            // option alone passes validation.
            updateObjectProfilingOptions(values);
        }
    };

    // Debug options

    public static final HostedOptionKey<Boolean> PrintAccessedCAHPsStats = new HostedOptionKey<>(false);

    /* Helper code for options usage. */

    public static boolean isProfilingEnabled() {
        return ProfilingEnabled.getValue();
    }

    /**
     * An explicit SamplingCollect value wins; if it is unset, sampling follows ProfilingEnabled.
     * Example: --pgo-instrument alone gives true, and --pgo-instrument with sampling set to false
     * gives false. The hasBeenSet guard matters because the key's default is null.
     */
    public static boolean isSamplingProfilerEnabled() {
        boolean isSamplingOptionSet = ConcealedOptions.SamplingCollect.hasBeenSet();
        return (isSamplingOptionSet && ConcealedOptions.SamplingCollect.getValue()) ||
                        (!isSamplingOptionSet && ProfilingEnabled.getValue());
    }

    public static boolean isProfileDumpHooksEnabled() {
        // An explicit setting wins; otherwise the hooks are added for every image except a shared
        // library.
        if (ProfilingEnableProfileDumpHooks.hasBeenSet()) {
            return ProfilingEnableProfileDumpHooks.getValue();
        }
        return !SubstrateOptions.SharedLibrary.getValue();
    }

    /**
     * Object access profiling counts only inside an instrumented build, even if
     * ProfileObjectAccesses is true on its own.
     */
    public static boolean isObjectAccessProfilingEnabled() {
        return ProfilingEnabled.getValue() && ProfileObjectAccesses.getValue();
    }

    /**
     * Options kept apart from the main list; their descriptors live in
     * ProfilingOptions_ConcealedOptions_OptionDescriptors.
     */
    public static class ConcealedOptions {
        /**
         * Exposed as --pgo-sampling, with a null default so that isSamplingProfilerEnabled can
         * tell unset from false.
         */
        @APIOption(name = "pgo-sampling")
        public static final HostedOptionKey<Boolean> SamplingCollect = new HostedOptionKey<>(null, ProfilingOptions::validateSamplingOption) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                /* Disable safepoint removal if sampling will be performed. */
                if (newValue) {
                    LoopSafepointEliminationPhase.Options.RemoveLoopSafepoints.update(values, false);
                }
            }
        };

        /**
         * Whether method timestamp profiles include caller information.
         */
        public static final HostedOptionKey<Boolean> IncludeCallingContextInMethodTimestampProfiles = new HostedOptionKey<>(true);
    }

    /**
     * True only when timestamps are on, calling context is on and object access profiling is off.
     * Example: ProfilingEnabled and ProfileObjectAccesses both true gives false even with the
     * other two set.
     */
    public static boolean includeCallingContextInMethodTimestampProfiles() {
        return ProfileMethodTimestamps.getValue() && ConcealedOptions.IncludeCallingContextInMethodTimestampProfiles.getValue() && !isObjectAccessProfilingEnabled();
    }

    /**
     * Runs only for an enabled instrumented build and checks that the values forced by the update
     * hook are still in place.
     */
    private static void validateProfilingOption(HostedOptionKey<Boolean> isProfilingEnabled) {
        if (!isProfilingEnabled.getValue()) {
            return;
        }

        // PGO mode conflicts are checked first, before any instrumentation-specific check.
        PGOFeature.validateMutuallyExclusivePGOOptions();

        // Argument text such as the "+" form of the option, used in every error message below.
        String profilingEnabledOption = SubstrateOptionsParser.commandArgument(isProfilingEnabled, "+");
        UserError.guarantee(SubstrateOptions.optimizationLevel() == PGO_INSTRUMENT_OPTIMIZATION_LEVEL,
                        "Optimization level cannot be changed via '%s' when '%s' is used. Native Image needs to control the optimization level for instrumented builds.",
                        SubstrateOptionsParser.commandArgument(SubstrateOptions.Optimize, SubstrateOptions.Optimize.getValue()), profilingEnabledOption);
        // TrackNodeSourcePosition is a compiler OptionKey, so its value is read from the hosted
        // OptionValues singleton instead of a hosted key getter.
        UserError.guarantee(GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton().get()),
                        "'%s' cannot be disabled when '%s' is used.",
                        SubstrateOptionsParser.commandArgument(GraalOptions.TrackNodeSourcePosition, "-"), profilingEnabledOption);
        UserError.guarantee(!SubstrateOptions.AOTTrivialInline.getValue(),
                        "'%s' cannot be enabled when '%s' is used.",
                        SubstrateOptionsParser.commandArgument(SubstrateOptions.AOTTrivialInline, "+"), profilingEnabledOption);

        // Each ML inference or feature extraction option must still be false, as the update hook
        // left it.
        UserError.guarantee(!ProfileInferenceFeature.Options.MLProfileInference.getValue(),
                        "Cannot enable ML profile inference via '%s' when '%s' is used.",
                        SubstrateOptionsParser.commandArgument(ProfileInferenceFeature.Options.MLProfileInference, "+"), profilingEnabledOption);
        UserError.guarantee(!ProfileInferenceFeature.Options.MLCallCountProfileInference.getValue(),
                        "Cannot enable ML call count profile inference via '%s' when '%s' is used.",
                        SubstrateOptionsParser.commandArgument(ProfileInferenceFeature.Options.MLCallCountProfileInference, "+"), profilingEnabledOption);
        UserError.guarantee(!ProfileInferenceFeature.Options.MLGraphFeaturesExtraction.getValue(),
                        "Cannot enable control split feature extraction via '%s' when '%s' is used.",
                        SubstrateOptionsParser.commandArgument(ProfileInferenceFeature.Options.MLGraphFeaturesExtraction, "+"), profilingEnabledOption);
        UserError.guarantee(!ProfileInferenceFeature.Options.MLExtractCallGraphFeatures.getValue(),
                        "Cannot enable call graph feature extraction via '%s' when '%s' is used.",
                        SubstrateOptionsParser.commandArgument(ProfileInferenceFeature.Options.MLExtractCallGraphFeatures, "+"), profilingEnabledOption);
    }

    public static void validateSamplingOption(HostedOptionKey<Boolean> samplingEnabled) {
        // Boolean.TRUE.equals treats the null default of SamplingCollect as disabled.
        if (!Boolean.TRUE.equals(samplingEnabled.getValue())) {
            return;
        }
        // Sampling is refused when VM internal threads are disallowed; the message names the
        // disabling switch.
        UserError.guarantee(SubstrateOptions.AllowVMInternalThreads.getValue(),
                        "%s is disabled. Please enable it and rerun the build.", SubstrateOptionsParser.commandArgument(SubstrateOptions.AllowVMInternalThreads, "-"));
    }

    /**
     * Works on the raw option map during parsing, so it reads the timestamp entry directly. A
     * missing entry (null) counts as off, and only an entry of true turns off calling context.
     */
    public static void updateObjectProfilingOptions(EconomicMap<OptionKey<?>, Object> values) {
        EnterpriseImageHeapReasonSupport.Options.UseArrayIndexesInCAHPs.update(values, false);
        EnterpriseImageHeapReasonSupport.Options.DetailedCAHPReasons.update(values, false);
        Boolean useTimestamps = (Boolean) values.get(ProfileMethodTimestamps);
        if (useTimestamps != null && useTimestamps) {
            ConcealedOptions.IncludeCallingContextInMethodTimestampProfiles.update(values, false);
        }
    }

    private static void validateProfileObjectAccessesOption(HostedOptionKey<Boolean> optionKey) {
        // Nothing to check while object access profiling is off.
        if (!optionKey.getValue()) {
            return;
        }
        validateObjectProfilingOptions();
    }

    /**
     * Checks the same three settings that updateObjectProfilingOptions clears and reports the
     * first conflicting option with one shared message.
     */
    public static void validateObjectProfilingOptions() {
        String objectProfilingOptionErrorMessage = "Needs to be disabled for object access profiling";
        if (EnterpriseImageHeapReasonSupport.Options.UseArrayIndexesInCAHPs.getValue()) {
            throw UserError.invalidOptionValue(EnterpriseImageHeapReasonSupport.Options.UseArrayIndexesInCAHPs, true, objectProfilingOptionErrorMessage);
        }
        if (EnterpriseImageHeapReasonSupport.Options.DetailedCAHPReasons.getValue()) {
            throw UserError.invalidOptionValue(EnterpriseImageHeapReasonSupport.Options.DetailedCAHPReasons, true, objectProfilingOptionErrorMessage);
        }
        if (ProfileMethodTimestamps.getValue() && includeCallingContextInMethodTimestampProfiles()) {
            throw UserError.invalidOptionValue(ConcealedOptions.IncludeCallingContextInMethodTimestampProfiles, true, objectProfilingOptionErrorMessage);
        }
    }

    /**
     * Collects the enabled experimental features into an EnumSet, independent of ProfilingEnabled;
     * with neither flag set the set is empty.
     */
    public static ExperimentalOptions enabledExperimentalOptions() {
        EnumSet<ExperimentalOptions.Values> result = EnumSet.noneOf(ExperimentalOptions.Values.class);
        if (ProfileMethodTimestamps.getValue()) {
            result.add(ExperimentalOptions.Values.Timestamps);
        }
        if (ProfileObjectAccesses.getValue()) {
            result.add(ExperimentalOptions.Values.ObjectAccesses);
        }
        return new ExperimentalOptions(result);
    }

    private ProfilingOptions() {
    }
}
