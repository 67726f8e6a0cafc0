/*
 * Sets up a native-image build for fuzzing instrumentation, driven entirely by hosted options. The
 * feature is active when any fuzzing option is set. afterRegistration first validates option
 * combinations, then creates the instrumentation data, off-heap counter storage, profiling data
 * and instrumentation singletons. Later hooks read those singletons: lowerings, Graal phases and
 * beforeCompilation are delegated to the Instrumentation singleton. The option-dependent set of
 * foreign calls is registered with the foreign call provider and also as analysis roots. Because
 * of this call order, the hooks after afterRegistration depend on the singletons it adds.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.fuzzing.FuzzingForeignCalls;
import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentationData;
import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentationMemoryCompare;
import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentationMemoryCompareAFL;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.instrument.FuzzingInstrumentation;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.FuzzingTraceCallNode;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.Instrumentation;
import com.oracle.svm.enterprise.profiling.framework.ExperimentalOptions;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.OffHeapStorage;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.shared.option.SubstrateOptionsParser;
import com.oracle.svm.shared.util.ModuleSupport;
import com.oracle.svm.shared.util.VMError;

import java.util.List;
import java.util.Map;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.options.Option;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class FuzzingFeature implements InternalFeature {

    /**
     * Any of SanitizeCoverage, FuzzingEnableCmpLog, FuzzingMemCmp or FuzzingEnableAFLManualInit
     * activates the feature; SanitizeCoveragePCTable on its own does not.
     */
    public static class Options {
        @Option(help = "Specify coverage instrumentation implementation for fuzzing support", stability = OptionStability.EXPERIMENTAL)//
        public static final HostedOptionKey<SanitizeCoverageKinds> SanitizeCoverage = new HostedOptionKey<>(SanitizeCoverageKinds.None) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, SanitizeCoverageKinds oldValue, SanitizeCoverageKinds newValue) {
                super.onValueUpdate(values, oldValue, newValue);

                if (newValue.isEnabled()) {
                    /*
                     * Fuzzing requires source position tracking, see validateFuzzingOptions.
                     */
                    GraalOptions.TrackNodeSourcePosition.update(values, true);
                }
            }
        };

        @Option(help = "Enable instrumentation for tracking comparison operations (cmplog/trace-cmp) for dataflow-guided fuzzing", stability = OptionStability.EXPERIMENTAL)//
        public static final HostedOptionKey<Boolean> FuzzingEnableCmpLog = new HostedOptionKey<>(false);

        @Option(help = "Enable manual AFL init (including fork) on entry", stability = OptionStability.EXPERIMENTAL)//
        public static final HostedOptionKey<Boolean> FuzzingEnableAFLManualInit = new HostedOptionKey<>(false);

        @Option(help = "Enable instrumentation for tracking memory compare ops (String.equals, Array.equals) for dataflow-guided fuzzing", stability = OptionStability.EXPERIMENTAL)//
        public static final HostedOptionKey<SanitizerMemCmpKinds> FuzzingMemCmp = new HostedOptionKey<>(SanitizerMemCmpKinds.None);

        @Option(help = "Enable instrumentation for LLVM's PC Table", stability = OptionStability.EXPERIMENTAL)//
        static final HostedOptionKey<Boolean> SanitizeCoveragePCTable = new HostedOptionKey<>(false);
    }

    /**
     * In afterRegistration, Inline8BitCounter selects 8-bit counter words; every other value,
     * including None when another option enables fuzzing, selects 32-bit words.
     */
    public enum SanitizeCoverageKinds {
        None,
        TracePCGuard,
        Inline8BitCounter;

        public boolean isEnabled() {
            return this != None;
        }

        /**
         * Joins the names of enabled kinds in declaration order for error messages, with the first
         * flag suppressing a leading comma; with the current constants it yields
         * "TracePCGuard,Inline8BitCounter".
         */
        public static String getEnablingOptionsString() {
            StringBuilder enablingOptionsString = new StringBuilder();
            boolean first = true;
            for (SanitizeCoverageKinds x : values()) {
                if (x.isEnabled()) {
                    if (!first) {
                        enablingOptionsString.append(',');
                    }
                    enablingOptionsString.append(x.name());
                    first = false;
                }
            }
            return enablingOptionsString.toString();
        }
    }

    public enum SanitizerMemCmpKinds {
        None,
        AFL;

        public boolean isEnabled() {
            return this != None;
        }
    }

    /**
     * This is the single switch read by isInConfiguration, so adding a new enabling option
     * requires extending this expression.
     */
    public static boolean isFuzzingEnabled() {
        return Options.SanitizeCoverage.getValue().isEnabled() || isCmplogEnabled() || isMemoryCompareEnabled() || Options.FuzzingEnableAFLManualInit.getValue();
    }

    /**
     * The checks run in order (profiling conflict, source positions, PCTable dependency) and the
     * first one that fails aborts the build with a user error.
     */
    private static void validateFuzzingOptions() {
        /*
         * Fuzzing and profiling cannot be enabled simultaneously.
         */
        if (ProfilingOptions.isProfilingEnabled()) {
            // The error is reported against SanitizeCoverage even when coverage is None and
            // fuzzing was enabled by another option, such as cmplog.
            throw UserError.invalidOptionValue(Options.SanitizeCoverage, Options.SanitizeCoverage.getValue().name(),
                            String.format("Fuzzing and Profiling features cannot be used together. Detected (%s:%s)",
                                            ProfilingOptions.ProfilingEnabled.getName(),
                                            ProfilingOptions.ProfilingEnabled.getValue()));
        }

        // This reads the hosted option values, where onValueUpdate has already set the flag if a
        // coverage kind was chosen; it fails only when fuzzing comes from other options, or when
        // the flag ends up false.
        UserError.guarantee(GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton().get()), "Fuzzing cannot be enabled if '%s' is disabled. Enable with '%s'",
                        GraalOptions.TrackNodeSourcePosition.getName(),
                        SubstrateOptionsParser.commandArgument(GraalOptions.TrackNodeSourcePosition, "+"));

        // Example: FuzzingEnableCmpLog=true with SanitizeCoveragePCTable=true and
        // SanitizeCoverage=None fails here, and the message lists TracePCGuard,Inline8BitCounter
        // as valid values.
        if (Options.SanitizeCoveragePCTable.getValue() && !Options.SanitizeCoverage.getValue().isEnabled()) {
            throw UserError.invalidOptionValue(Options.SanitizeCoveragePCTable, Options.SanitizeCoveragePCTable.getValue(),
                            String.format("Enabling PCTable requires enabling SanitizeCoverage (valid values: %s)",
                                            SanitizeCoverageKinds.getEnablingOptionsString()));
        }
    }

    /*
     * Convenience function for checking if some of the common instrumentation should be added
     */
    public static boolean isCommonInstrumentationNeeded() {
        return Options.SanitizeCoverage.getValue().isEnabled();
    }

    public static boolean isCmplogEnabled() {
        return Options.FuzzingEnableCmpLog.getValue();
    }

    public static boolean isMemoryCompareEnabled() {
        return Options.FuzzingMemCmp.getValue().isEnabled();
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return isFuzzingEnabled();
    }

    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        // Instrumentation lowerings are registered only for hosted compilation.
        if (hosted) {
            Instrumentation.singleton().registerLowering(options, providers, lowerings);
        }
    }

    @Override
    public void registerGraalPhases(Providers providers, Suites suites, boolean hosted, boolean fallback) {
        // As with lowerings, phases are added only to hosted suites, and both come from the same
        // Instrumentation singleton.
        if (hosted) {
            Instrumentation.singleton().registerGraalPhases(providers, suites, hosted, fallback);
        }
    }

    /**
     * Starts from the base descriptors supplied by the instrumentation data, then appends the
     * data-flow calls for cmplog, the memory-compare variant's calls and the manual-init call.
     * Both registration paths call this, so they see the same set.
     */
    private static List<SnippetRuntime.SubstrateForeignCallDescriptor> foreignCalls() {
        FuzzingInstrumentationData instrumentationData = FuzzingInstrumentationData.singleton();
        List<SnippetRuntime.SubstrateForeignCallDescriptor> foreignCallsList = instrumentationData.foreignCalls();
        if (isCmplogEnabled()) {
            foreignCallsList.addAll(FuzzingForeignCalls.getTraceDataFlowCalls());
        }
        if (isMemoryCompareEnabled()) {
            // getMemoryCompare is non-null here: isMemoryCompareEnabled means FuzzingMemCmp is not
            // None, and afterRegistration maps that value to an AFL instance.
            foreignCallsList.addAll(instrumentationData.getMemoryCompare().foreignCallDescriptors());
        }
        if (Options.FuzzingEnableAFLManualInit.getValue()) {
            foreignCallsList.add(FuzzingForeignCalls.getAFLManualInitDescriptor());
        }
        return foreignCallsList;
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCallsProvider) {
        for (SnippetRuntime.SubstrateForeignCallDescriptor foreignCall : foreignCalls()) {
            foreignCallsProvider.register(foreignCall);
        }
    }

    @Override
    public void registerInvocationPlugins(Providers providers, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        if (isMemoryCompareEnabled()) {
            // The intrinsic plugins are installed only when memory-compare tracking is on.
            InstrumentedIntrinsicsPlugins.register(plugins);
        }
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Validation comes first so that invalid option combinations fail before any singleton is
        // created.
        validateFuzzingOptions();

        // Adjusts module access for FuzzingTraceCallNode relative to the compiler's NodeClass
        // before any instrumentation graph is built.
        ModuleSupport.accessModuleByClass(ModuleSupport.Access.OPEN, NodeClass.class, FuzzingTraceCallNode.class);

        // Example: Inline8BitCounter gives Bits8; TracePCGuard, or None with only cmplog enabled,
        // gives Bits32.
        InstrumentationData.CounterWordSize counterWordSize = Options.SanitizeCoverage.getValue() == SanitizeCoverageKinds.Inline8BitCounter
                            ? InstrumentationData.CounterWordSize.Bits8
                            : InstrumentationData.CounterWordSize.Bits32;

        // None yields no memory-compare support; the default branch cannot be reached with the
        // current two constants.
        FuzzingInstrumentationMemoryCompare memoryCompare = switch (Options.FuzzingMemCmp.getValue()) {
            case None -> null;
            case AFL -> new FuzzingInstrumentationMemoryCompareAFL();
            default -> throw VMError.shouldNotReachHere("Unsupported FuzzingMemCmp value");
        };

        // The same storage object goes into the instrumentation data and is also registered below
        // as the Storage singleton.
        var storage = new OffHeapStorage(false, 1, counterWordSize);
        var instrumentationData = new FuzzingInstrumentationData(Options.SanitizeCoveragePCTable.getValue(), memoryCompare, storage);

        // These singletons must be added here, because the lowering, phase, analysis and
        // compilation hooks all fetch them later.
        ImageSingletons.add(InstrumentationData.class, instrumentationData);
        ImageSingletons.add(InstrumentationData.Storage.class, storage);
        ImageSingletons.add(ProfilingData.class, new ProfilingData(instrumentationData, null, ExperimentalOptions.none(), false));
        ImageSingletons.add(Instrumentation.class, new FuzzingInstrumentation(instrumentationData));
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        var beforeAnalysisAccess = (FeatureImpl.BeforeAnalysisAccessImpl) access;

        // Registering the foreign call targets as roots keeps the methods the instrumentation will
        // call in the points-to analysis.
        registerForeignCallsAsAnalysisRoots(beforeAnalysisAccess);

        OffHeapStorage.singleton().registerSymbolsAsReachable();
    }

    private static void registerForeignCallsAsAnalysisRoots(FeatureImpl.BeforeAnalysisAccessImpl access) {
        AnalysisMetaAccess metaAccess = access.getMetaAccess();
        for (SnippetRuntime.SubstrateForeignCallDescriptor foreignCall : foreignCalls()) {
            // The meta access here is the analysis one, so the resolved method is an
            // AnalysisMethod, as registerAsRoot requires.
            var method = (AnalysisMethod) foreignCall.findMethod(metaAccess);
            access.registerAsRoot(method, true, "Fuzzing coverage support, registered in " + FuzzingFeature.class);
        }
    }

    @Override
    public void beforeCompilation(Feature.BeforeCompilationAccess access) {
        // The cast gives the instrumentation the hosted access implementation it needs before
        // compilation begins.
        Instrumentation.singleton().beforeCompilation((FeatureImpl.BeforeCompilationAccessImpl) access);
    }
}
