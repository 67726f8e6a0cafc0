/*
 * Connects the profile instrumentation framework to the native image build when profiling is
 * enabled or requested and the old framework is not selected. At registration it creates off-heap
 * counter storage and publishes the instrumentation data, profiling data and instrumentation
 * strategy as image singletons. Before analysis it makes foreign calls and storage symbols
 * reachable, installs dump hooks and stores a fixed seed metadata forest. After analysis it resets
 * the metadata builder. After compilation it rebuilds the metadata from the selected hosted
 * methods and reachable types. Every later phase, and also the compile policy and lowerings, looks
 * up the singletons added in afterRegistration, so those must exist first.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import com.oracle.graal.phases.pathspec.collection.PathCollection;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.common.meta.MultiMethod;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateTargetDescription;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.profiling.features.ProfilingFeature;
import com.oracle.svm.enterprise.hosted.profiling.features.jfr.JfrSupport;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.PGOInstrumentation;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.ProfilingInstrumentation;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData;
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
import com.oracle.svm.enterprise.profiling.path.ProfilingCounters;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jdk.graal.compiler.graph.Node;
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

/**
 * Picked up by automatic feature registration; whether it joins a given build is decided only by
 * isInConfiguration.
 */
@AutomaticallyRegisteredFeature
public class d implements InternalFeature {

    /**
     * Hosted options for this feature; the option system finds them through
     * ProfilingOptionDescriptors2.
     */
    public static class ProfilingOptions {
        /**
         * When true, afterCompilation prints each calling context of the final forest with its
         * payloads to standard output.
         */
        static final HostedOptionKey<Boolean> PrintProfilingForest = new HostedOptionKey<>(false);

        /**
         * Selects 32-bit counter words in place of the default 64-bit words when the storage is
         * created in afterRegistration.
         */
        static final HostedOptionKey<Boolean> PGOUse32BitCounters = new HostedOptionKey<>(false);

        /**
         * Turns on instanceof type profiling in both ProfilingData and PGOInstrumentation, and
         * also forces PGOIgnoreVersionCheck on in the same option map.
         */
        public static final HostedOptionKey<Boolean> ProfileInstanceOfTypes = new HostedOptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> map, Boolean oldValue, Boolean newValue) {
                // Runs on every update of this option, so the PGO option is set within the same
                // option map that is being changed.
                applyIgnoreVersionCheck(map, oldValue, newValue);
            }

            protected void applyIgnoreVersionCheck(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // Setting the option to false leaves PGOIgnoreVersionCheck as it was rather than
                // clearing it.
                if (newValue) {
                    PGOFeature.PGOOptions.PGOIgnoreVersionCheck.update(values, true);
                }
            }
        };
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // The feature is included when either profiling condition holds, but never when
        // UseOldProfilingFramework is set, so the two frameworks are not configured together.
        return (ProfilingFeature.Options.ProfilingEnabled.getValue() || ProfilingFeature.isProfilingRequested()) &&
                        !ProfilingFeature.Options.UseOldProfilingFramework.getValue();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // The storage settings are fixed here for the whole build: RDPID use, the size taken from
        // the PathCollection options, and the counter word size; for example,
        // PGOUse32BitCounters=true selects Bits32, and the default false selects Bits64.
        var storage = new InstrumentationData.OffHeapStorage(
                        isRdpidAvailable(),
                        PathCollection.Options.StorageSize.getValue(HostedOptionValues.singleton()),
                        ProfilingOptions.PGOUse32BitCounters.getValue()
                                        ? InstrumentationData.CounterWordSize.Bits32
                                        : InstrumentationData.CounterWordSize.Bits64);

        // One PGOInstrumentationData instance backs the InstrumentationData singleton,
        // ProfilingData and PGOInstrumentation, so all three share a single counter storage.
        PGOInstrumentationData instrumentationData = new PGOInstrumentationData(storage);
        ImageSingletons.add(InstrumentationData.class, instrumentationData);
        // The storage is registered under its own key as well, separately from the instrumentation
        // data that wraps it.
        ImageSingletons.add(InstrumentationData.Storage.class, storage);

        ImageSingletons.add(
                        ProfilingData.class,
                        new ProfilingData(
                                        instrumentationData,
                                        new SamplingData(),
                                        ProfilingOptions.ProfileInstanceOfTypes.getValue()));

        ImageSingletons.add(
                        ProfilingInstrumentation.class,
                        new PGOInstrumentation(
                                        instrumentationData,
                                        ProfilingOptions.ProfileInstanceOfTypes.getValue()));
    }

    /**
     * Returns false on non-AMD64 targets and with the LLVM backend; otherwise an explicitly set
     * ProfilingRDPID option wins, and only when that option is unset does the target CPU feature
     * set decide whether RDPID is present.
     */
    private static boolean isRdpidAvailable() {
        var isAMD64 = Platform.includedIn(Platform.AMD64.class) && !SubstrateOptions.useLLVMBackend();
        if (!isAMD64) {
            return false;
        }

        return ProfilingCounters.RdpidOptions.ProfilingRDPID.hasBeenSet()
                        ? ProfilingCounters.RdpidOptions.ProfilingRDPID.getValue()
                        : ImageSingletons.lookup(SubstrateTargetDescription.class).arch.getFeatures().contains(AMD64.CPUFeature.RDPID);
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        // The cast requires the hosted implementation of the access object, which the root and
        // field registration below need.
        var accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        ProfilingData data = ProfilingData.singleton();

        // Each foreign call listed by the instrumentation data becomes an analysis root, so its
        // target method survives the points-to analysis.
        registerForeignCallRoots(accessImpl, InstrumentationData.singleton().foreignCalls());
        InstrumentationData.OffHeapStorage.singleton().registerSymbolsAsReachable();

        // Installs no hooks when profiles are not dumped, as checked inside
        // registerProfilingHooks.
        registerProfilingHooks(data);

        setupProfilingMetadata(accessImpl);
    }

    /**
     * Builds a fixed forest that contains every payload kind across several calling contexts and
     * stores its compressed form in ProfilingData. It then registers the metadata field as both
     * accessed and unsafe-accessed for the analysis. The builder also receives one ProfilingType
     * and one ProfilingMethod before the contexts are added.
     */
    private static void setupProfilingMetadata(FeatureImpl.BeforeAnalysisAccessImpl accessImpl) {
        var data = ProfilingData.singleton();

        var metadataBuilder = ProfilingInstrumentation.singleton().createMetadataBuilder();
        /* One counter array is shared by all payloads below. */
        int[] counters = new int[2];

        metadataBuilder.add(new ProfilingType());
        metadataBuilder.add(new ProfilingMethod());

        // Every addIfAbsent call below receives a supplier that returns this same slot index 1;
        // the lambdas can capture it only because it is never reassigned.
        int counterSlotIndex = 1;
        CodePosition position0 = new CodePosition(10, 11);
        CodePosition position1 = new CodePosition(12, 13);
        CodePosition position2 = new CodePosition(14, 15);
        // Each calling context is built from a list of three code positions, and the positions are
        // passed to CodePosition exactly as written.
        CallingContext cctx0 = CallingContext.create(List.of(position0, position1, position2));
        metadataBuilder.addIfAbsent(cctx0, new CommonInstrumentationData.MethodEntryPayload(), () -> counterSlotIndex);

        CodePosition position3 = new CodePosition(16, 17);
        CodePosition position4 = new CodePosition(18, 19);
        CodePosition position5 = new CodePosition(2, 21);
        CallingContext cctx1 = CallingContext.create(List.of(position3, position4, position5));
        metadataBuilder.addIfAbsent(cctx1, new CommonInstrumentationData.IfPayload(counters), () -> counterSlotIndex);

        CodePosition position6 = new CodePosition(22, 23);
        CodePosition position7 = new CodePosition(24, 25);
        CodePosition position8 = new CodePosition(26, 27);
        CallingContext cctx2 = CallingContext.create(List.of(position6, position7, position8));
        metadataBuilder.addIfAbsent(cctx2, new CommonInstrumentationData.SwitchPayload(counters, counters), () -> counterSlotIndex);

        CodePosition position9 = new CodePosition(28, 29);
        CodePosition position10 = new CodePosition(30, 31);
        CodePosition position11 = new CodePosition(32, 33);
        List<CodePosition> path3 = List.of(position9, position10, position11);
        // path3 is passed to CallingContext.create twice, once for each payload kind, so
        // addIfAbsent decides whether the second payload joins an existing context.
        metadataBuilder.addIfAbsent(CallingContext.create(path3), new CommonInstrumentationData.VirtualCallPayload(counters), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path3), new CommonInstrumentationData.InstanceOfPayload(counters), () -> counterSlotIndex);

        CodePosition position12 = new CodePosition(1, 2);
        CodePosition position13 = new CodePosition(3, 4);
        CodePosition position14 = new CodePosition(5, 6);
        List<CodePosition> path4 = List.of(position12, position13, position14);
        metadataBuilder.addIfAbsent(CallingContext.create(path4), new CommonInstrumentationData.MethodEntryPayload(), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path4), new CommonInstrumentationData.IfPayload(counters), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path4), new CommonInstrumentationData.SwitchPayload(counters, counters), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path4), new CommonInstrumentationData.VirtualCallPayload(counters), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path4), new CommonInstrumentationData.InstanceOfPayload(counters), () -> counterSlotIndex);

        // path5 reverses both the pairs and the order of path4, giving (6,5),(4,3),(2,1) in place
        // of (1,2),(3,4),(5,6), and it adds the five payload kinds in a different order.
        CodePosition position15 = new CodePosition(6, 5);
        CodePosition position16 = new CodePosition(4, 3);
        CodePosition position17 = new CodePosition(2, 1);
        List<CodePosition> path5 = List.of(position15, position16, position17);
        metadataBuilder.addIfAbsent(CallingContext.create(path5), new CommonInstrumentationData.VirtualCallPayload(counters), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path5), new CommonInstrumentationData.InstanceOfPayload(counters), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path5), new CommonInstrumentationData.SwitchPayload(counters, counters), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path5), new CommonInstrumentationData.IfPayload(counters), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path5), new CommonInstrumentationData.MethodEntryPayload(), () -> counterSlotIndex);

        // path6 shares its first two positions with path4 and differs only in the last one, so the
        // forest holds two contexts with a common prefix.
        CodePosition position18 = new CodePosition(1, 2);
        CodePosition position19 = new CodePosition(3, 4);
        CodePosition position20 = new CodePosition(7, 8);
        List<CodePosition> path6 = List.of(position18, position19, position20);
        metadataBuilder.addIfAbsent(CallingContext.create(path6), new CommonInstrumentationData.MethodEntryPayload(), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path6), new CommonInstrumentationData.IfPayload(counters), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path6), new CommonInstrumentationData.SwitchPayload(counters, counters), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path6), new CommonInstrumentationData.VirtualCallPayload(counters), () -> counterSlotIndex);
        metadataBuilder.addIfAbsent(CallingContext.create(path6), new CommonInstrumentationData.InstanceOfPayload(counters), () -> counterSlotIndex);

        // The compressed form, not the builder, is what ProfilingData holds until afterCompilation
        // replaces it.
        var metadata = metadataBuilder.compressedBuild();
        data.setMetadata(metadata);

        // Depends on ProfilingData keeping a field named metadata; both registrations apply to
        // that one field.
        var f = ReflectionUtil.lookupField(ProfilingData.class, "metadata");
        accessImpl.registerAsAccessed(f);
        accessImpl.registerAsUnsafeAccessed(f);
    }

    /**
     * Registers various VM hooks that are responsible for either managing the profiling metadata
     * and/or profiling data of the VM.
     */
    private static void registerProfilingHooks(ProfilingData data) {
        // Profile dumping is the only reason for these hooks. The ProfilingData shutdown hook is
        // registered before the dumper's hooks.
        if (!ProfilingFeature.shouldDumpProfiles()) {
            return;
        }
        registerShutdownHook();
        registerDumperHooks(data);
    }

    /**
     * Registers hooks responsible for background dumping of profiling data periodically.
     *
     * <p>
     * See also {@link PeriodicProfileDumper#startupHook()} and
     * {@link PeriodicProfileDumper#shutdownHook()}.
     */
    private static void registerDumperHooks(ProfilingData data) {
        // Either hook may be null and is then skipped; a non-null startup hook runs at runtime
        // startup, and a non-null shutdown hook runs at shutdown.
        PeriodicProfileDumper dumper = data.periodicProfileDumper();
        RuntimeSupport.Hook startup = dumper.startupHook();
        if (startup != null) {
            RuntimeSupport.getRuntimeSupport().addStartupHook(startup);
        }
        RuntimeSupport.Hook shutdown = dumper.shutdownHook();
        if (shutdown != null) {
            RuntimeSupport.getRuntimeSupport().addShutdownHook(shutdown);
        }
    }

    private static void registerShutdownHook() {
        // A null hook from ProfilingData means nothing is registered here.
        RuntimeSupport.Hook shutdownHook = ProfilingData.getShutdownHook();
        if (shutdownHook != null) {
            RuntimeSupport.getRuntimeSupport().addShutdownHook(shutdownHook);
        }
    }

    private static void registerForeignCallRoots(FeatureImpl.BeforeAnalysisAccessImpl access, SnippetRuntime.SubstrateForeignCallDescriptor[] foreignCalls) {
        AnalysisMetaAccess metaAccess = access.getMetaAccess();
        // Each descriptor yields one root, whose reason string names this class; an empty array
        // registers no roots.
        for (SnippetRuntime.SubstrateForeignCallDescriptor foreignCall : foreignCalls) {
            access.registerAsRoot(
                            (AnalysisMethod) foreignCall.findMethod(metaAccess), true,
                            "Profiling support, registered in " + d.class, new MultiMethod.MultiMethodKey[0]);
        }
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        // Calls reset on the builder obtained from createMetadataBuilder once analysis is done;
        // afterCompilation later fills the builder returned by the same call.
        ProfilingInstrumentation.singleton().createMetadataBuilder().reset();
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        // All pre-compilation work is delegated to the ProfilingInstrumentation singleton created
        // in afterRegistration.
        ProfilingInstrumentation.singleton().beforeCompilation((FeatureImpl.BeforeCompilationAccessImpl) access);
    }

    @Override
    public void afterCompilation(Feature.AfterCompilationAccess access) {
        // Replaces the seed metadata with the final one: first the selected methods and their
        // types, then all reachable types, then compression into ProfilingData. The method/BCI
        // table is rescanned only after the builder has been filled, and printing reads the stored
        // metadata last.
        var metadataBuilder = ProfilingInstrumentation.singleton().createMetadataBuilder();

        var accessImpl = (FeatureImpl.AfterCompilationAccessImpl) access;
        var universe = accessImpl.getUniverse();

        addMethodsToMetadata(metadataBuilder, universe);
        addReachableTypes(metadataBuilder, universe);

        var metadata = metadataBuilder.compressedBuild();
        ProfilingData.singleton().setMetadata(metadata);
        rescanMethodBCITable(accessImpl);

        printProfilingForest(ProfilingData.singleton().metadata());
    }

    /**
     * Rescans the {@code methodBCIs} field of the forest's {@link MethodBCITable} so the image heap
     * sees its final contents.
     */
    private static void rescanMethodBCITable(FeatureImpl.AfterCompilationAccessImpl accessImpl) {
        Field field = ReflectionUtil.lookupField(MethodBCITable.class, "methodBCIs");
        accessImpl.getHeapScanner().rescanField(
                        ProfilingInstrumentation.singleton().createMetadataBuilder().forest().methodBCITable(),
                        field);
    }

    private static void addMethodsToMetadata(Metadata.Builder metadataBuilder, HostedUniverse universe) {
        // Each selected method is added first, and then the types tied to it through
        // addMethodTypes.
        Collection<HostedMethod> methods = collectMethods(metadataBuilder, universe);
        for (var method : methods) {
            metadataBuilder.add(method);
            metadataBuilder.addMethodTypes(method);
        }
    }

    private static Collection<HostedMethod> collectMethods(Metadata.Builder metadataBuilder, HostedUniverse universe) {
        // With JFR support every method of the universe is kept, as a set. Otherwise only methods
        // whose analysis id occurs in some calling context of the forest are kept; for example,
        // contexts that mention ids 10 and 12 keep exactly the hosted methods whose wrapped ids
        // are 10 or 12.
        if (JfrSupport.isSupported()) {
            return new HashSet<>(universe.getMethods());
        }
        var methodIDs = collectMethodIds(metadataBuilder);
        return universe.getMethods().stream().filter(m -> methodIDs.contains(m.wrapped.getId())).collect(Collectors.toList());
    }

    /**
     * Collect all unique method ids reachable from the forest.
     *
     * @return set of unique method ids
     */
    private static HashSet<Integer> collectMethodIds(Metadata.Builder metadataBuilder) {
        HashSet<Integer> methodIds = new HashSet<>();
        // Walks every position of every context from the callee end; ids that repeat across
        // contexts or positions are stored once.
        metadataBuilder.forest().forEach((cursor, cc) -> {
            cc.traverseFromCallee(codePosition -> methodIds.add(codePosition.methodID()));
        });

        return methodIds;
    }

    private static void addReachableTypes(Metadata.Builder metadataBuilder, HostedUniverse universe) {
        for (HostedType type : universe.getTypes()) {
            // Every hosted type whose analysis type is reachable is added, whether or not any
            // selected method refers to it.
            if (isTypeReachable(type.getWrapped())) {
                metadataBuilder.add(type);
            }
        }
    }

    public static boolean isTypeReachable(AnalysisType type) {
        return type.isReachable();
    }

    private static void printProfilingForest(Metadata metadata) {
        // Returns at once unless PrintProfilingForest is set.
        if (!ProfilingOptions.PrintProfilingForest.getValue()) {
            return;
        }
        // Prints one line per context. Positions appear as methodID:bci, each followed by '<' and
        // walked from the callee, then each payload with its key and value; for example, positions
        // (5,2) then (7,9) print "PGO: Info: CallingContext: 5:2<7:9<" followed by the payload
        // parts.
        metadata.forest().forEach((cursor, cc) -> {
            StringBuilder cctxString = new StringBuilder();
            cctxString.append("PGO: Info: CallingContext: ");
            cc.traverseFromCallee(c -> {
                cctxString.append(c.methodID());
                cctxString.append(":");
                cctxString.append(c.bci());
                cctxString.append("<");
            });
            cursor.forEachPayload(payload -> {
                cctxString.append(", Payload: ");
                cctxString.append(payload);
                cctxString.append(", kind: ");
                cctxString.append(payload.key());
                cctxString.append(", counter id: ");
                cctxString.append(payload.value());
            });
            System.out.println(cctxString);
        });
    }

    /**
     * Compile-queue policy whose only override instruments a method's graph just before it is
     * encoded.
     */
    public static class ProfilingCompilePolicy extends CompileQueue.Policy {
        public ProfilingCompilePolicy(HostedUniverse universe) {
            super(universe);
        }

        /* Applies the instrumentation phase to methods that can be instrumented. */
        @Override
        public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
            ProfilingInstrumentation inst = ProfilingInstrumentation.singleton();
            // Methods that isInstrumentable rejects are encoded without instrumentation.
            if (inst.isInstrumentable(method)) {
                inst.createInstrumentationPhase().apply(graph, context);
            }
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        // Registers the same descriptors that beforeAnalysis made analysis roots, so the analysis
        // and the foreign-call provider work from one set.
        for (var foreignCall : InstrumentationData.singleton().foreignCalls()) {
            foreignCalls.register(foreignCall);
        }
    }

    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings,
                    boolean hosted) {
        // Lowerings are added only for hosted configurations; for any other configuration this
        // feature contributes none.
        if (hosted) {
            ProfilingInstrumentation.singleton().registerLowerings(options, providers, lowerings);
        }
    }
}
