/*
 * Sets up profile-guided-optimization instrumentation and sampling for an image build, and is
 * active only when either mode is requested. Its hosted options force the compiler settings that
 * instrumentation needs, and validators reject conflicting ones. afterRegistration creates the
 * shared singletons: instrumentation data, off-heap counter storage, profiling data and the
 * instrumentation registry. beforeAnalysis makes the foreign calls, storage symbols, dump hooks
 * and a seeded metadata object reachable. During compilation InstrumentationCompilePolicy applies
 * the registry's phase to selected methods. After compilation the shared metadata builder is
 * filled with methods and types, rebuilt into ProfilingData, and the method BCI table is
 * rescanned.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateTargetDescription;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.jdk.RuntimeSupport.Hook;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.AuxiliaryImageOptions;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.enterprise.hosted.profiling.features.jfr.JfrProfilingSupport;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.InstrumentationRegistry;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.PGOInstrumentationRegistry;
import com.oracle.svm.enterprise.lcov.LcovMetadata;
import com.oracle.svm.enterprise.lcov.LcovMethod;
import com.oracle.svm.enterprise.lcov.LcovSupport;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.ExperimentalOptions;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.PGOInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.PeriodicProfileDumper;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.enterprise.profiling.framework.ProfilingMethod;
import com.oracle.svm.enterprise.profiling.framework.ProfilingType;
import com.oracle.svm.enterprise.profiling.framework.SamplingData;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.enterprise.profiling.framework.collection.MethodBCITable;
import com.oracle.svm.hosted.FeatureImpl.AfterCompilationAccessImpl;
import com.oracle.svm.hosted.FeatureImpl.BeforeAnalysisAccessImpl;
import com.oracle.svm.hosted.FeatureImpl.BeforeCompilationAccessImpl;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.loop.phases.LoopSafepointEliminationPhase;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.util.Providers;
import jdk.vm.ci.amd64.AMD64;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class PgoInstrumentationFeature implements InternalFeature {

    public static class ProfilingOptions {

        /**
         * Exposed as --pgo-instrument with a default of false. When it is updated to true, it
         * pushes the dependent option values that validateInstrumentationOptions later checks, so
         * the validator passes unless a user overrides one of them explicitly.
         */
        @APIOption(name = "pgo-instrument")//
        public static final HostedOptionKey<Boolean> ProfilingEnabled = new HostedOptionKey<Boolean>(false, PgoInstrumentationFeature::validateInstrumentationOptions) {
           // Only a true new value has an effect; turning the option off leaves every dependent
           // option as it was. onValueUpdate passes the new value as runtimeValue.
           protected void applyDependentOptions(EconomicMap<OptionKey<?>, Object> values, Boolean hostedValue, Boolean runtimeValue) {
               if (runtimeValue) {
                   // Optimize is adjusted only when it already has an entry in the map. Any entry
                   // other than the string "2" is replaced by the switch for PgoOptimizationLevel.
                   Object optimizeValue = values.get(SubstrateOptions.Optimize);
                   if (optimizeValue != null) {
                        if (!optimizeValue.equals("2")) {
                            SubstrateOptions.Optimize.update(values, PgoOptimizationLevel.getOptionSwitch());
                        }
                       // These four resets are followed by the forced values below. As a result,
                       // only IncludeNodeSourcePositions and SourceLevelDebug end up at their
                       // defaults, while TrackNodeSourcePosition and AOTTrivialInline are
                       // overwritten.
                       GraalOptions.TrackNodeSourcePosition.update(values, GraalOptions.TrackNodeSourcePosition.getDefaultValue());
                       SubstrateOptions.IncludeNodeSourcePositions.update(values, SubstrateOptions.IncludeNodeSourcePositions.getDefaultValue());
                       SubstrateOptions.SourceLevelDebug.update(values, SubstrateOptions.SourceLevelDebug.getDefaultValue());
                       SubstrateOptions.AOTTrivialInline.update(values, SubstrateOptions.AOTTrivialInline.getDefaultValue());
                   }
                   // Forced for every instrumented build. Source positions are kept, trivial
                   // inlining is off and priority inlining is on, loop safepoints are kept, IPEA
                   // is off, and all four ML inference or extraction options are off.
                   GraalOptions.TrackNodeSourcePosition.update(values, true);
                   SubstrateOptions.AOTTrivialInline.update(values, false);
                   AuxiliaryImageOptions.AOTPriorityInline.update(values, true);
                   LoopSafepointEliminationPhase.Options.RemoveLoopSafepoints.update(values, false);
                   SubstratePriorityInliningPhase.Options.UseIPEA.update(values, false);
                   ProfileInferenceFeature.Options.MLProfileInference.update(values, false);
                   ProfileInferenceFeature.Options.MLCallCountProfileInference.update(values, false);
                   ProfileInferenceFeature.Options.MLGraphFeaturesExtraction.update(values, false);
                   ProfileInferenceFeature.Options.MLExtractCallGraphFeatures.update(values, false);
               }
           }

           // Runs on each update of the option, passing the old value as hostedValue and the new
           // one as runtimeValue.
           @Override
           protected void onValueUpdate(EconomicMap values, Object oldValue, Object newValue) {
               applyDependentOptions(values, (Boolean) oldValue, (Boolean) newValue);
           }
        };

        public static final HostedOptionKey<String> ProfilingPackagePrefixes = new HostedOptionKey<>(null);

        /**
         * Consulted by isRdpidCounterAvailable only when it is explicitly set, and only on AMD64
         * without the LLVM backend.
         */
        public static final HostedOptionKey<Boolean> ProfilingRDPID = new HostedOptionKey<>(false);

        /**
         * Selects 32-bit counter words for the off-heap storage in afterRegistration. The
         * ProfileMethodTimestamps validator rejects it when combined with timestamps.
         */
        static final HostedOptionKey<Boolean> PGOUse32BitCounters = new HostedOptionKey<>(false);

        /**
         * When true, afterCompilation prints every calling context of the built metadata forest to
         * standard output.
         */
        static final HostedOptionKey<Boolean> PrintProfilingForest = new HostedOptionKey<>(false);

        /**
         * Enables tracking of code-coverage and produces LCOV tracefiles during profile dumping.
         *
         * Note that this must currently be an instrumented image.
         */
        public static final HostedOptionKey<Boolean> ProfilingLCOV = new HostedOptionKey<>(false, key -> {
            // Fails only for an explicit true while instrumentation is off; the default false
            // never triggers it. For example, enabling LCOV without --pgo-instrument aborts with
            // the message below.
            if (key.hasBeenSet() && key.getValue() && !ProfilingEnabled.getValue()) {
                throw UserError.invalidOptionValue(key, key.getValue(), "To track the coverage of instrumented images, the instrumentation itself must be enabled via --pgo-instrument");
            }
        });

        /**
         * If {@code false}, no profile dump hooks are registered. When not set explicitly, hooks
         * are registered unless a shared library is built.
         */
        public static final HostedOptionKey<Boolean> ProfilingEnableProfileDumpHooks = new HostedOptionKey<>(true);

        /**
         * Adds the Timestamps experimental value. Its validator aborts the build when both this
         * option and 32-bit counters are true.
         */
        public static final HostedOptionKey<Boolean> ProfileMethodTimestamps = new HostedOptionKey<>(false, key -> {
            if (PGOUse32BitCounters.getValue() && key.getValue()) {
                throw UserError.abort("%s experimental option doesn't support 32bit size counters. Please disable %s.",
                        ExperimentalOptions.Values.Timestamps.name(), PGOUse32BitCounters.getName());
            }
        }) {
            protected void applyDependentOptions(EconomicMap<OptionKey<?>, Object> values, Boolean hostedValue, Boolean runtimeValue) {
                /* Any update of this option disables the profile version check. */
                PGOFeature.PGOOptions.PGOIgnoreVersionCheck.update(values, true);
            }


            // The dependent update ignores the value, so even setting this option to false turns
            // on PGOIgnoreVersionCheck.
            @Override
            protected void onValueUpdate(EconomicMap values, Object oldValue, Object newValue) {
                applyDependentOptions(values, (Boolean) oldValue, (Boolean) newValue);
            }
        };

        /**
         * Adds the Instanceof experimental value. It has no validator but has the same
         * version-check side effect as ProfileMethodTimestamps.
         */
        public static final HostedOptionKey<Boolean> ProfileInstanceOfChecks = new HostedOptionKey<>(false) {
            protected void applyDependentOptions(EconomicMap<OptionKey<?>, Object> values, Boolean hostedValue, Boolean runtimeValue) {
                /* Any update of this option disables the profile version check. */
                PGOFeature.PGOOptions.PGOIgnoreVersionCheck.update(values, true);
            }


            @Override
            protected void onValueUpdate(EconomicMap values, Object oldValue, Object newValue) {
                applyDependentOptions(values, (Boolean) oldValue, (Boolean) newValue);
            }
        };

        /**
         * Builds the set from the two experimental flags; with neither set, the result is empty.
         * afterRegistration calls this once and hands the same object to both ProfilingData and
         * the registry.
         */
        public static ExperimentalOptions buildExperimentalOptions() {
            EnumSet<ExperimentalOptions.Values> experimentalOptions = EnumSet.noneOf(ExperimentalOptions.Values.class);
            if (ProfileMethodTimestamps.getValue()) {
                experimentalOptions.add(ExperimentalOptions.Values.Timestamps);
            }
            if (ProfileInstanceOfChecks.getValue()) {
                experimentalOptions.add(ExperimentalOptions.Values.Instanceof);
            }
            return new ExperimentalOptions(experimentalOptions);
        }
    }

    public static class SamplingOptions {

        /**
         * Exposed as --pgo-sampling. Its default is null rather than false, so isSamplingEnabled
         * can tell "unset" apart from "off". The validator only acts on an explicit true.
         */
        @APIOption(name = "pgo-sampling")//
        public static final HostedOptionKey<Boolean> SamplingCollect = new HostedOptionKey<Boolean>(null, PgoInstrumentationFeature::checkVmInternalThreads) {
            // Like instrumentation, sampling keeps loop safepoints when enabled; a false value
            // changes nothing.
            protected void applyDependentOptions(EconomicMap<OptionKey<?>, Object> values, Boolean hostedValue, Boolean runtimeValue) {
                if (runtimeValue) {
                    LoopSafepointEliminationPhase.Options.RemoveLoopSafepoints.update(values, false);
                }
            }

            @Override
            protected void onValueUpdate(EconomicMap values, Object oldValue, Object newValue) {
                applyDependentOptions(values, (Boolean) oldValue, (Boolean) newValue);
            }
        };
    }

    /**
     * Both the dependent update of ProfilingEnabled and validateInstrumentationOptions refer to
     * this level, so the two stay consistent.
     */
    public static final SubstrateOptions.OptimizationLevel PgoOptimizationLevel = SubstrateOptions.OptimizationLevel.O2;

    /**
     * Returns at once when instrumentation is off. Otherwise it checks PGO mutual exclusivity,
     * then aborts with a user error if any option forced by ProfilingEnabled no longer has its
     * forced value. For example, an explicit O1 build gives optimizationLevel() != O2, and the
     * first guarantee fails naming the Optimize argument.
     */
    private static void validateInstrumentationOptions(HostedOptionKey<Boolean> optionKey) {
        if (!optionKey.getValue()) {
            return;
        }

        PGOFeature.validateMutuallyExclusivePGOOptions();

        // The option rendered in its "+" command-line form, used to name the instrumentation mode
        // in each error message.
        String providedInstrumentationMode = SubstrateOptionsParser.commandArgument(optionKey, "+");
        UserError.guarantee(
                SubstrateOptions.optimizationLevel() == PgoOptimizationLevel,
                "Optimization level cannot be changed via '%s' when '%s' is used. Native Image needs to control the optimization level for instrumented builds.",
                SubstrateOptionsParser.commandArgument(SubstrateOptions.Optimize, SubstrateOptions.Optimize.getValue()),
                providedInstrumentationMode);
        // TrackNodeSourcePosition is a compiler OptionKey, not a HostedOptionKey, so it is read
        // from the hosted option values singleton.
        UserError.guarantee(
                GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton()),
                "'%s' cannot be disabled when '%s' is used.",
                SubstrateOptionsParser.commandArgument(GraalOptions.TrackNodeSourcePosition, "-"),
                providedInstrumentationMode);
        UserError.guarantee(
                !SubstrateOptions.AOTTrivialInline.getValue(),
                "'%s' cannot be enabled when '%s' is used.",
                SubstrateOptionsParser.commandArgument(SubstrateOptions.AOTTrivialInline, "+"),
                providedInstrumentationMode);
        UserError.guarantee(
                !ProfileInferenceFeature.Options.MLProfileInference.getValue(),
                "Cannot enable ML profile inference via '%s' when '%s' is used.",
                SubstrateOptionsParser.commandArgument(ProfileInferenceFeature.Options.MLProfileInference, "+"),
                providedInstrumentationMode);
        UserError.guarantee(
                !ProfileInferenceFeature.Options.MLCallCountProfileInference.getValue(),
                "Cannot enable ML call count profile inference via '%s' when '%s' is used.",
                SubstrateOptionsParser.commandArgument(ProfileInferenceFeature.Options.MLCallCountProfileInference, "+"),
                providedInstrumentationMode);
        UserError.guarantee(
                !ProfileInferenceFeature.Options.MLGraphFeaturesExtraction.getValue(),
                "Cannot enable control split feature extraction via '%s' when '%s' is used.",
                SubstrateOptionsParser.commandArgument(ProfileInferenceFeature.Options.MLGraphFeaturesExtraction, "+"),
                providedInstrumentationMode);
        UserError.guarantee(
                !ProfileInferenceFeature.Options.MLExtractCallGraphFeatures.getValue(),
                "Cannot enable call graph feature extraction via '%s' when '%s' is used.",
                SubstrateOptionsParser.commandArgument(ProfileInferenceFeature.Options.MLExtractCallGraphFeatures, "+"),
                providedInstrumentationMode);
    }

    /**
     * Uses Boolean.TRUE.equals because SamplingCollect defaults to null. Null and false both
     * return without checks; true requires VM-internal threads to be allowed.
     */
    public static void checkVmInternalThreads(HostedOptionKey<Boolean> optionKey) {
        if (!Boolean.TRUE.equals(optionKey.getValue())) {
            return;
        }

        UserError.guarantee(
                SubstrateOptions.AllowVMInternalThreads.getValue(),
                "%s is disabled. Please enable it and rerun the build.",
                SubstrateOptionsParser.commandArgument(SubstrateOptions.AllowVMInternalThreads, "-"));
    }

    public static boolean isProfilingEnabled() {
        return ProfilingOptions.ProfilingEnabled.getValue();
    }

    /**
     * An explicit SamplingCollect value wins; when it is unset, sampling follows ProfilingEnabled.
     * Example: instrumentation alone gives true, and instrumentation with SamplingCollect
     * explicitly false gives false.
     */
    public static boolean isSamplingEnabled() {
        var value = SamplingOptions.SamplingCollect;
        return (value.hasBeenSet() && value.getValue()) || (!value.hasBeenSet() && ProfilingOptions.ProfilingEnabled.getValue());
    }

    /**
     * Read by registerDumpHooks during beforeAnalysis.
     */
    public static boolean shouldRegisterDumpHooks() {
        if (ProfilingOptions.ProfilingEnableProfileDumpHooks.hasBeenSet()) {
            return ProfilingOptions.ProfilingEnableProfileDumpHooks.getValue();
        } else {
            return !SubstrateOptions.SharedLibrary.getValue();
        }
    }

    /**
     * Only hosted compilation gets the registry's lowerings; a call with hosted false registers
     * nothing.
     */
    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig,
                                  OptionValues options,
                                  Providers providers,
                                  Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings,
                                  boolean hosted) {
        if (hosted) {
            InstrumentationRegistry.singleton().registerLowerings(options, providers, lowerings);
        }
    }

    /**
     * Registers each descriptor from the instrumentation data. beforeAnalysis makes the same list
     * analysis roots through registerForeignCallRoots.
     */
    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCallsProvider) {
        for (var foreignCall : InstrumentationData.singleton().foreignCalls()) {
            foreignCallsProvider.register(foreignCall);
        }
    }

    /**
     * Creates the singletons that the other callbacks look up through singleton(). The storage
     * object is created first because PGOInstrumentationData wraps it. It is also added on its own
     * under InstrumentationData.Storage, so both keys refer to the same instance.
     */
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Storage is configured with RDPID availability, the size from the PathSpecCollection
        // StorageSize option, and a 32- or 64-bit counter word.
        InstrumentationData.OffHeapStorage offHeapStorageData = new InstrumentationData.OffHeapStorage(
                isRdpidCounterAvailable(),
                com.oracle.graal.phases.pathspec.collection.PathSpecCollection.Options.StorageSize.getValue(HostedOptionValues.singleton()),
                ProfilingOptions.PGOUse32BitCounters.getValue() ? InstrumentationData.CounterWordSize.Bits32
                                                                : InstrumentationData.CounterWordSize.Bits64);
        PGOInstrumentationData instrumentationData = new PGOInstrumentationData(offHeapStorageData);
        ImageSingletons.add(InstrumentationData.class, instrumentationData);
        ImageSingletons.add(InstrumentationData.Storage.class, offHeapStorageData);
        ExperimentalOptions experimentalOptions = ProfilingOptions.buildExperimentalOptions();
        ImageSingletons.add(ProfilingData.class, new ProfilingData(instrumentationData, new SamplingData(), experimentalOptions));

        // With LCOV, a builder able to take LcovMethod entries is chosen; registerMetadataRoots
        // adds one when the option is on.
        Metadata.Builder metadataBuilder = ProfilingOptions.ProfilingLCOV.getValue() ? new LcovMetadata.Builder() : new Metadata.Builder();
        ImageSingletons.add(InstrumentationRegistry.class, new PGOInstrumentationRegistry(instrumentationData, metadataBuilder, experimentalOptions));
    }

    /**
     * Always false off AMD64 or with the LLVM backend, whatever ProfilingRDPID says. Otherwise an
     * explicit option wins, and only when it is unset is the target's CPU feature set consulted.
     * Example: on AMD64 with the option unset and a target lacking RDPID, the result is false.
     */
    private static boolean isRdpidCounterAvailable() {
        boolean rdpid = Platform.includedIn(Platform.AMD64.class) && !SubstrateOptions.useLLVMBackend();
        if (!rdpid) {
            return false;
        }

        if (ProfilingOptions.ProfilingRDPID.hasBeenSet()) {
            return ProfilingOptions.ProfilingRDPID.getValue();
        }
        return ImageSingletons.lookup(SubstrateTargetDescription.class).arch.getFeatures().contains(AMD64.CPUFeature.RDPID);
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess a) {
        // Registration order is foreign-call roots, storage symbols, dump hooks, then metadata
        // roots.
        BeforeAnalysisAccessImpl access = (BeforeAnalysisAccessImpl) a;
        ProfilingData profilingData = ProfilingData.singleton();

        registerForeignCallRoots(access, InstrumentationData.singleton().foreignCalls());
        InstrumentationData.OffHeapStorage.singleton().registerSymbolsAsReachable();

        registerDumpHooks(profilingData);
        registerMetadataRoots(access);
    }

    /**
     * Seeds the shared builder, stores its compressed build in ProfilingData and registers the
     * metadata field for both normal and unsafe access. The contexts added take several shapes:
     * one distinct context per payload kind, one context shared by two kinds, one holding all six
     * kinds, its reversal, and one sharing its first two positions with the all-kinds context.
     */
    private static void registerMetadataRoots(BeforeAnalysisAccessImpl access) {
        ProfilingData pd = ProfilingData.singleton();
        Metadata.Builder mdb = InstrumentationRegistry.singleton().metadataBuilder();
        // One two-element array is shared by every payload that takes counters, including both
        // arguments of each SwitchPayload.
        int[] dummyCounters = new int[2];

        /*
         * Populate the metadata builder with placeholder entries covering every payload kind
         * before the metadata field is registered as accessed.
         */
        mdb.add(new ProfilingType());
        mdb.add(new ProfilingMethod());
        // Matches the LcovMetadata.Builder chosen in afterRegistration under the same option.
        if (ProfilingOptions.ProfilingLCOV.getValue()) {
            mdb.add(new LcovMethod());
        }

        var methodEntryValue = new CommonInstrumentationData.MethodEntryPayload();
        // Each addIfAbsent call passes a supplier that yields 1.
        mdb.addIfAbsent(CallingContext.create(List.of(new CodePosition(10, 11), new CodePosition(12, 13), new CodePosition(14, 15))), methodEntryValue, () -> 1);

        var ifValue = new CommonInstrumentationData.IfPayload(dummyCounters);
        mdb.addIfAbsent(CallingContext.create(List.of(new CodePosition(16, 17), new CodePosition(18, 19), new CodePosition(2, 21))), ifValue, () -> 1);

        var switchValue = new CommonInstrumentationData.SwitchPayload(dummyCounters, dummyCounters);
        mdb.addIfAbsent(CallingContext.create(List.of(new CodePosition(22, 23), new CodePosition(24, 25), new CodePosition(26, 27))), switchValue, () -> 1);

        // shared context
        List<CodePosition> sharedCtx = List.of(new CodePosition(28, 29), new CodePosition(30, 31), new CodePosition(32, 33));

        var virtualCallValue = new CommonInstrumentationData.VirtualCallPayload(dummyCounters);
        mdb.addIfAbsent(CallingContext.create(sharedCtx), virtualCallValue, () -> 1);

        var instanceOfValue = new CommonInstrumentationData.InstanceOfPayload(dummyCounters);
        mdb.addIfAbsent(CallingContext.create(sharedCtx), instanceOfValue, () -> 1);

        var timestampValue = new CommonInstrumentationData.TimestampPayload();
        mdb.addIfAbsent(CallingContext.create(List.of(new CodePosition(34, 35), new CodePosition(36, 37), new CodePosition(38, 39))), timestampValue, () -> 1);

        // one context with every payload kind
        List<CodePosition> duplicatedCtx1 = List.of(new CodePosition(1, 2), new CodePosition(3, 4), new CodePosition(5, 6));
        mdb.addIfAbsent(CallingContext.create(duplicatedCtx1), new CommonInstrumentationData.MethodEntryPayload(), () -> 1);
        mdb.addIfAbsent(CallingContext.create(duplicatedCtx1), new CommonInstrumentationData.IfPayload(dummyCounters), () -> 1);
        mdb.addIfAbsent(CallingContext.create(duplicatedCtx1), new CommonInstrumentationData.SwitchPayload(dummyCounters, dummyCounters), () -> 1);
        mdb.addIfAbsent(CallingContext.create(duplicatedCtx1), new CommonInstrumentationData.VirtualCallPayload(dummyCounters), () -> 1);
        mdb.addIfAbsent(CallingContext.create(duplicatedCtx1), new CommonInstrumentationData.InstanceOfPayload(dummyCounters), () -> 1);
        mdb.addIfAbsent(CallingContext.create(duplicatedCtx1), new CommonInstrumentationData.TimestampPayload(), () -> 1);

        // reverse context
        List<CodePosition> reversedCtx = List.of(new CodePosition(6, 5), new CodePosition(4, 3), new CodePosition(2, 1));
        mdb.addIfAbsent(CallingContext.create(reversedCtx), new CommonInstrumentationData.VirtualCallPayload(dummyCounters), () -> 1);
        mdb.addIfAbsent(CallingContext.create(reversedCtx), new CommonInstrumentationData.InstanceOfPayload(dummyCounters), () -> 1);
        mdb.addIfAbsent(CallingContext.create(reversedCtx), new CommonInstrumentationData.SwitchPayload(dummyCounters, dummyCounters), () -> 1);
        mdb.addIfAbsent(CallingContext.create(reversedCtx), new CommonInstrumentationData.IfPayload(dummyCounters), () -> 1);
        mdb.addIfAbsent(CallingContext.create(reversedCtx), new CommonInstrumentationData.MethodEntryPayload(), () -> 1);
        mdb.addIfAbsent(CallingContext.create(reversedCtx), new CommonInstrumentationData.TimestampPayload(), () -> 1);

        // context sharing a prefix with the first one above
        List<CodePosition> sameCtx = List.of(new CodePosition(1, 2), new CodePosition(3, 4), new CodePosition(7, 8));
        mdb.addIfAbsent(CallingContext.create(sameCtx), new CommonInstrumentationData.MethodEntryPayload(), () -> 1);
        mdb.addIfAbsent(CallingContext.create(sameCtx), new CommonInstrumentationData.IfPayload(dummyCounters), () -> 1);
        mdb.addIfAbsent(CallingContext.create(sameCtx), new CommonInstrumentationData.SwitchPayload(dummyCounters, dummyCounters), () -> 1);
        mdb.addIfAbsent(CallingContext.create(sameCtx), new CommonInstrumentationData.VirtualCallPayload(dummyCounters), () -> 1);
        mdb.addIfAbsent(CallingContext.create(sameCtx), new CommonInstrumentationData.InstanceOfPayload(dummyCounters), () -> 1);
        mdb.addIfAbsent(CallingContext.create(sameCtx), new CommonInstrumentationData.TimestampPayload(), () -> 1);

        // This build is stored now; afterCompilation replaces it with a build made from the
        // builder after compilation.
        pd.setMetadata(mdb.compressedBuild());
        Field field = ReflectionUtil.lookupField(ProfilingData.class, "metadata");
        access.registerAsAccessed(field);
        access.registerAsUnsafeAccessed(field);
    }

    /**
     * Nothing is registered when shouldRegisterDumpHooks is false. Otherwise the profiling
     * shutdown hook comes first, then the periodic dumper's hooks, then the LCOV hook when
     * coverage is on.
     */
    private static void registerDumpHooks(ProfilingData profilingData) {
        if (!shouldRegisterDumpHooks()) {
            return;
        }
        registerProfilingShutdownHook();
        registerPeriodicDumper(profilingData);
        if (ProfilingOptions.ProfilingLCOV.getValue()) {
            registerLcovShutdownHook();
        }
    }

    /**
     * The dumper may supply neither hook; each is added only when it is non-null.
     */
    private static void registerPeriodicDumper(ProfilingData profilingData) {
        PeriodicProfileDumper periodicProfileDumper = profilingData.periodicProfileDumper();
        Hook startupHook = periodicProfileDumper.startupHook();
        if (startupHook != null) {
            RuntimeSupport.getRuntimeSupport().addStartupHook(startupHook);
        }
        Hook shutdownHook = periodicProfileDumper.shutdownHook();
        if (shutdownHook != null) {
            RuntimeSupport.getRuntimeSupport().addShutdownHook(shutdownHook);
        }
    }

    private static void registerProfilingShutdownHook() {
        Hook shutdownHook = ProfilingData.getShutdownHook();
        if (shutdownHook != null) {
            RuntimeSupport.getRuntimeSupport().addShutdownHook(shutdownHook);
        }
    }

    private static void registerLcovShutdownHook() {
        Hook shutdownHook = LcovSupport.getShutdownHook();
        if (shutdownHook != null) {
            RuntimeSupport.getRuntimeSupport().addShutdownHook(shutdownHook);
        }
    }

    /**
     * Each descriptor is resolved against the analysis meta access, and the resulting method is
     * registered as a root. The reason string names this class.
     */
    private static void registerForeignCallRoots(BeforeAnalysisAccessImpl access, List<SubstrateForeignCallDescriptor> foreignCallDescriptors) {
        AnalysisMetaAccess metaAccess = access.getMetaAccess();
        for (SubstrateForeignCallDescriptor foreignCallDescriptor : foreignCallDescriptors) {
            AnalysisMethod foreignCallMethod = (AnalysisMethod) foreignCallDescriptor.findMethod(metaAccess);
            access.registerAsRoot(foreignCallMethod, true, "Profiling support, registered in " + PgoInstrumentationFeature.class);
        }
    }

    /**
     * Resets the shared builder between analysis and compilation. The metadata built in
     * registerMetadataRoots stays in ProfilingData until afterCompilation stores a new build.
     */
    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        InstrumentationRegistry.singleton().metadataBuilder().reset();
    }

    @Override
    public void beforeCompilation(Feature.BeforeCompilationAccess access) {
        // Delegates to the registry, which receives the implementation access type.
        InstrumentationRegistry.singleton().beforeCompilation((BeforeCompilationAccessImpl) access);
    }

    /**
     * A compile-queue policy that instruments a method's graph just before it is encoded. Only
     * methods for which the registry's shouldInstrument returns true are changed.
     */
    public static class InstrumentationCompilePolicy extends CompileQueue.Policy {

        public InstrumentationCompilePolicy(HostedUniverse universe) {
            super(universe);
        }

        @Override
        public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
            InstrumentationRegistry migrator = InstrumentationRegistry.singleton();
            if (migrator.shouldInstrument(method)) {
                migrator.instrumentationPhase().apply(graph, context);
            }
        }
    }

    /**
     * Methods must be added before types and both before compressedBuild. The BCI table is
     * rescanned after the build, and printing reads the metadata that was just stored.
     */
    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        Metadata.Builder mdb = InstrumentationRegistry.singleton().metadataBuilder();

        AfterCompilationAccessImpl accessImpl = (AfterCompilationAccessImpl) access;
        HostedUniverse universe = accessImpl.getUniverse();

        addReachableMethods(mdb, universe);
        addReachableTypes(mdb, universe);

        ProfilingData.singleton().setMetadata(mdb.compressedBuild());
        rescanMethodBciTable(accessImpl);
        printProfilingForest(ProfilingData.singleton().metadata());
    }

    /**
     * The table is reached through the builder's forest, and only its methodBCIs field is
     * rescanned in the image heap.
     */
    private static void rescanMethodBciTable(AfterCompilationAccessImpl accessImpl) {
        // Rescan the method BCI table so that the image heap sees its final contents.
        Field methodBciTableField = ReflectionUtil.lookupField(MethodBCITable.class, "methodBCIs");
        accessImpl.getHeapScanner().rescanField(
                        InstrumentationRegistry.singleton().metadataBuilder().forest().methodBCITable(), methodBciTableField);

    }

    /**
     * Adds the methods that occur in the calling context forest to the metadata, or all methods
     * when JFR profiling is supported.
     */
    private static void addReachableMethods(Metadata.Builder mdb, HostedUniverse universe) {
        // Each selected method is added together with its method types.
        for (HostedMethod method : collectMethodsToAdd(mdb, universe)) {
            mdb.add(method);
            mdb.addMethodTypes(method);
        }
    }

    /**
     * With JFR support, every universe method is returned as a HashSet, so order is unspecified.
     * Otherwise only methods whose wrapped analysis id appears in the forest are kept. Example: a
     * forest whose contexts mention ids 5 and 9 yields just the hosted methods wrapping analysis
     * methods 5 and 9.
     */
    private static Collection<HostedMethod> collectMethodsToAdd(Metadata.Builder mdb, HostedUniverse universe) {
        if (JfrProfilingSupport.isSupported()) {
            // With JFR support, all methods of the universe are added
            return new HashSet<>(universe.getMethods());
        }

        HashSet<Integer> methodIds = collectMethodIds(mdb);
        return universe.getMethods().stream().filter(m -> methodIds.contains(m.wrapped.getId())).collect(Collectors.toList());
    }

    /**
     * Walks every context from the callee outward and collects each frame's method id; ids
     * repeated across contexts collapse into one set entry.
     */
    private static HashSet<Integer> collectMethodIds(Metadata.Builder mdb) {
        HashSet<Integer> methodIds = new HashSet<>();
        mdb.forest().forEach((cursor, cctx) -> {
            cctx.traverseFromCallee(callSiteAndID -> {
                methodIds.add(callSiteAndID.methodID());
            });
        });
        return methodIds;
    }

    /**
     * Adds all types that were reachable in the analysis to the metadata.
     */
    private static void addReachableTypes(Metadata.Builder mdb, HostedUniverse universe) {
        // A type is added only if its wrapped analysis type is reachable; unreachable universe
        // types are skipped.
        for (HostedType t : universe.getTypes()) {
            if (isTypeReachable(t.getWrapped())) {
                mdb.add(t);
            }
        }
    }

    /**
     * Determine if the given type was reachable in the analysis results.
     */
    public static boolean isTypeReachable(AnalysisType t) {
        return t.isReachable();
    }

    /**
     * Prints nothing unless PrintProfilingForest is set. Each frame is written as "methodID:bci<",
     * so the last frame also ends with "<". Example: frames (3, 7) then (5, 2) give "3:7<5:2<",
     * followed by one payload, kind and counter-id triple per payload.
     */
    private static void printProfilingForest(Metadata metadata) {
        if (!ProfilingOptions.PrintProfilingForest.getValue()) {
            return;
        }

        metadata.forest().forEach((sp, cctx) -> {
            var sb = new StringBuilder();
            sb.append("PGO: Info: CallingContext: ");
            cctx.traverseFromCallee(callerAndCallSite -> {
                sb.append(callerAndCallSite.methodID());
                sb.append(":");
                sb.append(callerAndCallSite.bci());
                sb.append("<");
            });
            sp.forEachPayload(key -> {
                sb.append(", Payload: ").append(key);
                sb.append(", kind: ").append(key.key());
                sb.append(", counter id: ").append(key.value());
            });
            System.out.println(sb);
        });
    }

    /**
     * Either mode is enough, so sampling alone still runs afterRegistration and creates the
     * instrumentation singletons.
     */
    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return isProfilingEnabled() || isSamplingEnabled();
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        return List.of(CGlobalDataFeature.class);
    }

}
