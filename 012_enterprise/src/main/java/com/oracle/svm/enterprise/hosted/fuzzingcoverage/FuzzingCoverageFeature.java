/*
 * Build-time feature that switches on when any fuzzing option is set and wires fuzzing
 * instrumentation into the image. afterRegistration validates the option combination, then builds
 * the fuzzing data, its off-heap counter storage and the coverage instrumentation and installs
 * them as image singletons. The later hooks read those singletons to register node lowerings,
 * foreign calls and their analysis roots, the memcmp equality plugins and a pre-compilation step.
 * The enums and FuzzingOptions define the user-facing settings, and the static predicates derive
 * the enabled features from them.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.fuzzing.FuzzingCalls;
import com.oracle.svm.enterprise.fuzzing.FuzzingData;
import com.oracle.svm.enterprise.fuzzing.MemCmpSupport;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.instrument.FuzzingCoverageInstrumentation;
import com.oracle.svm.enterprise.hosted.profilingframework.PgoInstrumentationFeature;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.InstrumentationRegistry;
import com.oracle.svm.enterprise.profiling.framework.ExperimentalOptions;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.hosted.FeatureImpl;

import java.util.List;
import java.util.Map;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class FuzzingCoverageFeature implements InternalFeature {

    /**
     * parse uses Enum.valueOf, so names are case-sensitive and an unknown name raises
     * IllegalArgumentException.
     */
    public enum CoverageMode {
        /** Coverage instrumentation is disabled. */
        None,

        TracePCGuard,
        Inline8BitCounter,
        ;

        public static CoverageMode parse(String s) {
            return Enum.valueOf(CoverageMode.class, s);
        }

        public boolean isEnabled() {
            return this != None;
        }

        /**
         * Joins the names of all modes except None with commas and no spaces, giving
         * "TracePCGuard,Inline8BitCounter" for the current constants; the PCTable error message
         * lists these.
         */
        public static String enabledNamesList() {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (CoverageMode mode : CoverageMode.values()) {
                if (mode.isEnabled()) {
                    if (!first) {
                        result.append(',');
                    }
                    result.append(mode.name());
                    first = false;
                }
            }
            return result.toString();
        }
    }

    public enum MemCmpMode {
        None, AFL;

        public static MemCmpMode parse(String s) {
            return Enum.valueOf(MemCmpMode.class, s);
        }

        public boolean isEnabled() {
            return this != None;
        }
    }

    public static class FuzzingOptions {

        /**
         * Choosing any enabled mode also switches TrackNodeSourcePosition on in the same option
         * map, because coverage needs source positions; choosing None leaves that option as it
         * was.
         */
        public static final HostedOptionKey<CoverageMode> SanitizeCoverage = new HostedOptionKey<>(CoverageMode.None) {
            @SuppressWarnings("unchecked")
            protected void applyCoverageUpdate(EconomicMap<OptionKey<?>, Object> values, CoverageMode oldValue, CoverageMode newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                if (newValue.isEnabled()) {
                    // Coverage information requires node source positions
                    GraalOptions.TrackNodeSourcePosition.update(values, true);
                }
            }

            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, CoverageMode oldValue, CoverageMode newValue) {
                applyCoverageUpdate(values, oldValue, newValue);
            }
        };
        public static final HostedOptionKey<Boolean> FuzzingEnableCmpLog = new HostedOptionKey<>(false);
        public static final HostedOptionKey<Boolean> FuzzingEnableAFLManualInit = new HostedOptionKey<>(false);
        public static final HostedOptionKey<MemCmpMode> FuzzingMemCmp = new HostedOptionKey<>(MemCmpMode.None);
        static final HostedOptionKey<Boolean> SanitizeCoveragePCTable = new HostedOptionKey<>(false);
    }

    public static boolean isFuzzingEnabled() {
        // Any single option is enough to turn the feature on: AFL manual init alone, with
        // coverage, cmplog and memcmp all off, still makes isInConfiguration return true.
        return FuzzingOptions.SanitizeCoverage.getValue().isEnabled() || isCmpLogEnabled() || isMemCmpEnabled() || FuzzingOptions.FuzzingEnableAFLManualInit.getValue();
    }

    private static void validateOptions() {
        // Fuzzing and profiling instrumentation exclude each other, so the build stops with a user
        // error that names the profiling option and its value.
        if (PgoInstrumentationFeature.isProfilingEnabled()) {
            throw UserError.invalidOptionValue(FuzzingOptions.SanitizeCoverage, FuzzingOptions.SanitizeCoverage.getValue().name(), String.format(
                            "Fuzzing and Profiling features cannot be used together. Detected (%s:%s)", PgoInstrumentationFeature.ProfilingOptions.ProfilingEnabled.getName(),
                            PgoInstrumentationFeature.ProfilingOptions.ProfilingEnabled.getValue()));
        }
        // This rejects the build whenever source positions are off for any reason, including when
        // only cmplog, memcmp or manual init turned the feature on and SanitizeCoverage never
        // enabled tracking.
        UserError.guarantee(GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton()),
                        "Fuzzing cannot be enabled if '%s' is disabled. Enable with '%s'", GraalOptions.TrackNodeSourcePosition.getName(),
                        SubstrateOptionsParser.commandArgument(GraalOptions.TrackNodeSourcePosition, "+"));

        // The PC table is meaningful only with a coverage mode, so requesting it with
        // SanitizeCoverage at None is an error that lists the valid modes.
        if (FuzzingOptions.SanitizeCoveragePCTable.getValue() && !FuzzingOptions.SanitizeCoverage.getValue().isEnabled()) {
            throw UserError.invalidOptionValue(FuzzingOptions.SanitizeCoveragePCTable, FuzzingOptions.SanitizeCoveragePCTable.getValue(),
                            String.format("Enabling PCTable requires enabling SanitizeCoverage (valid values: %s)", CoverageMode.enabledNamesList()));
        }
    }

    public static boolean isSanitizeCoverageEnabled() {
        return FuzzingOptions.SanitizeCoverage.getValue().isEnabled();
    }

    public static boolean isCmpLogEnabled() {
        return FuzzingOptions.FuzzingEnableCmpLog.getValue();
    }

    public static boolean isMemCmpEnabled() {
        return FuzzingOptions.FuzzingMemCmp.getValue().isEnabled();
    }

    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return isFuzzingEnabled();
    }

    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        // Lowerings come from the instrumentation registry installed in afterRegistration and are
        // registered only for hosted compilation.
        if (hosted) {
            var instrumentation = InstrumentationRegistry.singleton();
            instrumentation.registerLowerings(options, providers, lowerings);
        }
    }

    /**
     * Returns the actual {@link SubstrateForeignCallDescriptor}s needed for the target.
     */
    private static List<SubstrateForeignCallDescriptor> foreignCalls() {
        // Starts from the calls the fuzzing data supplies and adds the cmplog, memcmp and
        // manual-init calls for each enabled option; the memcmp branch relies on afterRegistration
        // having built a MemCmpSupport, which it does exactly when the mode is AFL.
        FuzzingData fuzzing = FuzzingData.singleton();
        List<SubstrateForeignCallDescriptor> calls = fuzzing.foreignCalls();
        if (isCmpLogEnabled()) {
            calls.addAll(FuzzingCalls.cmpLogForeignCalls());
        }
        if (isMemCmpEnabled()) {
            calls.addAll(fuzzing.memCmpSupport().foreignCalls());
        }
        if (FuzzingOptions.FuzzingEnableAFLManualInit.getValue()) {
            calls.add(FuzzingCalls.aflManualInitForeignCall());
        }
        return calls;
    }

    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        // Uses the same foreignCalls() list as registerForeignCallRoots, so every call registered
        // here is also registered as an analysis root.
        for (SubstrateForeignCallDescriptor descriptor : foreignCalls()) {
            foreignCalls.register(descriptor);
        }
    }

    public void registerInvocationPlugins(Providers providers, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        // The equality plugins exist only to feed memcmp instrumentation, so they are registered
        // only when a memcmp mode is active.
        if (isMemCmpEnabled()) {
            EqualsPlugins.registerPlugins(plugins, providers.getReplacements());
        }
    }

    public void afterRegistration(AfterRegistrationAccess access) {
        // Validation runs first, so an invalid combination fails before any singleton is
        // installed.
        validateOptions();
        // Inline8BitCounter selects 8-bit counters; every other mode, including None when another
        // option turned fuzzing on, uses 32-bit counters.
        InstrumentationData.CounterWordSize counterWordSize = FuzzingOptions.SanitizeCoverage.getValue() == CoverageMode.Inline8BitCounter ? InstrumentationData.CounterWordSize.Bits8
                        : InstrumentationData.CounterWordSize.Bits32;
        /*
         * Configure the instrumentation with the parameters from the build
         */
        MemCmpSupport memCmp = switch (FuzzingOptions.FuzzingMemCmp.getValue()) {
            // None leaves the fuzzing data without memcmp support; the default branch stops the
            // build for any constant that has no case here.
            case None -> null;
            case AFL -> new MemCmpSupport();
            default -> throw VMError.shouldNotReachHere("Unsupported FuzzingMemCmp value");
        };

        InstrumentationData.OffHeapStorage storage = new InstrumentationData.OffHeapStorage(false, 1, counterWordSize);
        FuzzingData fuzzing = new FuzzingData(FuzzingOptions.SanitizeCoveragePCTable.getValue(), memCmp, storage);

        // The later hooks fetch the fuzzing data, the off-heap storage and the instrumentation
        // registry through singleton accessors, so they depend on this method having run first.
        ImageSingletons.add(InstrumentationData.class, fuzzing);
        ImageSingletons.add(InstrumentationData.Storage.class, storage);
        ImageSingletons.add(ProfilingData.class, new ProfilingData(fuzzing, null, ExperimentalOptions.none()));

        InstrumentationRegistry instrumentation = new FuzzingCoverageInstrumentation(fuzzing);
        ImageSingletons.add(InstrumentationRegistry.class, instrumentation);
    }

    public void beforeAnalysis(BeforeAnalysisAccess a) {
        FeatureImpl.BeforeAnalysisAccessImpl access = (FeatureImpl.BeforeAnalysisAccessImpl) a;
        registerForeignCallRoots(access);

        // Alongside the foreign-call roots, the off-heap storage installed in afterRegistration
        // registers its symbols as reachable before analysis starts.
        InstrumentationData.OffHeapStorage.singleton().registerSymbolsAsReachable();
    }

    private static void registerForeignCallRoots(FeatureImpl.BeforeAnalysisAccessImpl access) {
        AnalysisMetaAccess metaAccess = access.getMetaAccess();
        for (SubstrateForeignCallDescriptor descriptor : foreignCalls()) {
            // Each descriptor's target method is resolved through the analysis meta access and
            // registered as a root, so the runtime fuzzing support is analyzed even though no
            // parsed code may call it directly.
            access.registerAsRoot((AnalysisMethod) descriptor.findMethod(metaAccess), true, "Fuzzing coverage support, registered in " + FuzzingCoverageFeature.class);
        }
    }

    public void beforeCompilation(BeforeCompilationAccess a) {
        FeatureImpl.BeforeCompilationAccessImpl access = (FeatureImpl.BeforeCompilationAccessImpl) a;

        InstrumentationRegistry instrumentationObserver = InstrumentationRegistry.singleton();
        // Hands the pre-compilation step to the instrumentation registry installed in
        // afterRegistration.
        instrumentationObserver.beforeCompilation(access);
    }

}
