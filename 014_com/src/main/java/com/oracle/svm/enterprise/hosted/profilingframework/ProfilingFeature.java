/*
 * Wires profile instrumentation into a native image build, and only does so when profiling or the
 * sampling profiler is enabled. afterRegistration must run first: it creates the counter storage,
 * the instrumentation data, the runtime profiling data and the PGOInstrumentation, and publishes
 * them as image singletons that every later callback reads back. Before analysis, it makes
 * foreign-call targets, symbols, reflection types and runtime dump hooks reachable. During
 * compilation and heap layout, it forwards events to the Instrumentation singleton. When object
 * accesses are profiled, it serializes the image heap reason tree into its own object file
 * section. After compilation, it builds compressed metadata from the instrumented methods and the
 * reachable types.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import com.oracle.graal.phases.pathspec.collection.CpuLocalCounterArray;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.objectfile.BasicProgbitsSectionImpl;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.SectionName;
import com.oracle.svm.common.meta.MethodVariant;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.image.ImageHeapLayoutInfo;
import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.enterprise.core.jdk.strings.DeterministicallyGroupedInternedStrings;
import com.oracle.svm.enterprise.hosted.image.EnterpriseImageHeapReasonSupport;
import com.oracle.svm.enterprise.hosted.image.reasons.Reason;
import com.oracle.svm.enterprise.hosted.image.reasons.ReasonWithObjectInfos;
import com.oracle.svm.enterprise.hosted.image.reasons.serialization.Serializer;
import com.oracle.svm.enterprise.hosted.profiling.features.jfr.JfrEnterpriseExecutionSamplerSupported;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.Instrumentation;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.PGOInstrumentation;
import com.oracle.svm.enterprise.lcov.LCOVDumper;
import com.oracle.svm.enterprise.lcov.LCOVMetadata;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.ExperimentalOptions;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.OffHeapStorage;
import com.oracle.svm.enterprise.profiling.framework.PGOInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.PeriodicProfileDumper;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.enterprise.profiling.framework.SamplingData;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.image.AbstractImage;
import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.hosted.image.PreserveOptionsSupport;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.option.HostedOptionValues;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;
import jdk.vm.ci.amd64.AMD64;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.RuntimeReflectionSupport;

@AutomaticallyRegisteredFeature
public class ProfilingFeature implements InternalFeature {
    /**
     * Instrumentation lowerings are installed only for hosted compilation; when hosted is false
     * the lowering map is left untouched.
     */
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        if (hosted) {
            Instrumentation.singleton().registerLowering(options, providers, lowerings);
        }
    }

    /**
     * As with lowerings, the instrumentation phases are only added to the hosted suites, and the
     * fallback flag is passed through unchanged.
     */
    public void registerGraalPhases(Providers providers, Suites suites, boolean hosted, boolean fallback) {
        if (hosted) {
            Instrumentation.singleton().registerGraalPhases(providers, suites, hosted, fallback);
        }
    }

    /**
     * Reads the InstrumentationData singleton, so it depends on afterRegistration having installed
     * it; each descriptor it lists is registered once per call.
     */
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        for (SnippetRuntime.SubstrateForeignCallDescriptor foreignCall : InstrumentationData.singleton().foreignCalls()) {
            foreignCalls.register(foreignCall);
        }
    }

    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Counter storage is fixed by three build-time choices: whether to read the CPU id with
        // RDPID, how many locals each CPU-local counter holds, and a 32-bit or 64-bit counter word
        // depending on PGOUse32BitCounters.
        OffHeapStorage storage = new OffHeapStorage(shouldUseRDPID(), CpuLocalCounterArray.Options.LocalsPerCounter.getValue(HostedOptionValues.singleton().get()), ProfilingOptions.PGOUse32BitCounters.getValue() ? InstrumentationData.CounterWordSize.Bits32 : InstrumentationData.CounterWordSize.Bits64);
        boolean instrumentObjectAccessNodes = ProfilingOptions.ProfileObjectAccesses.getValue();
        PGOInstrumentationData instrumentationData = new PGOInstrumentationData(storage, instrumentObjectAccessNodes);
        // The storage is reachable both through the instrumentation data and under its own
        // InstrumentationData.Storage key, so the two lookups share one object.
        ImageSingletons.add(InstrumentationData.class, instrumentationData);
        ImageSingletons.add(InstrumentationData.Storage.class, storage);
        ExperimentalOptions experimentalOptions = ProfilingOptions.enabledExperimentalOptions();
        ImageSingletons.add(ProfilingData.class, new ProfilingData(instrumentationData, new SamplingData(), experimentalOptions, ProfilingOptions.PrintAccessedCAHPsStats.getValue()));
        // The LCOV builder is chosen when LCOV output is requested; the same builder instance is
        // handed to PGOInstrumentation and later drives afterCompilation.
        Metadata.Builder metadataBuilder = ProfilingOptions.ProfilingLCOV.getValue() ? new LCOVMetadata.Builder() : new Metadata.Builder();
        boolean instrumentInstanceOfNodes = ProfilingOptions.ProfileInstanceOfChecks.getValue();
        boolean includeCallingContextInMethodTimestampProfiles = ProfilingOptions.includeCallingContextInMethodTimestampProfiles();
        if (instrumentObjectAccessNodes) {
            /* Make sure image heap reason support is present. */
            EnterpriseImageHeapReasonSupport.ensureInstalled();
            // afterAbstractImageCreation later reads EnterpriseImageHeapReasonSupport.singleton(),
            // so the support is installed here whenever object accesses are instrumented.
            DeterministicallyGroupedInternedStrings.ensureInstalled();
        }
        ImageSingletons.add(Instrumentation.class, new PGOInstrumentation(instrumentationData, metadataBuilder, instrumentInstanceOfNodes, instrumentObjectAccessNodes, includeCallingContextInMethodTimestampProfiles, experimentalOptions));
        // The visitor is set on the builder after PGOInstrumentation has been created, which still
        // takes effect because both refer to the same builder object.
        if (instrumentObjectAccessNodes) {
            metadataBuilder.setSerializedReasonVisitor(new ImageHeapSerializedReasonVisitor());
        }
    }

    /**
     * Returns false off AMD64 or with the LLVM backend, whatever the option says. On AMD64, an
     * explicitly set ProfilingRDPID wins. Otherwise the target CPU feature set decides; for
     * example, an unset option and a target without RDPID give false.
     */
    private static boolean shouldUseRDPID() {
        boolean platformIsAMD64 = Platform.includedIn(Platform.AMD64.class) && !SubstrateOptions.useLLVMBackend();
        if (!platformIsAMD64) {
            return false;
        }
        if (ProfilingOptions.ProfilingRDPID.hasBeenSet()) {
            return ProfilingOptions.ProfilingRDPID.getValue();
        }
        return SubstrateTarget.getArchitecture().getFeatures().contains(AMD64.CPUFeature.RDPID);
    }

    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        FeatureImpl.BeforeAnalysisAccessImpl beforeAnalysisAccess = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        ProfilingData runtimeData = ProfilingData.singleton();
        InstrumentationData instrumentationData = InstrumentationData.singleton();
        // Each foreign call's target method becomes an analysis root, so the analysis keeps it
        // even though instrumentation reaches it only through a foreign call descriptor.
        registerForeignCallsAsAnalysisRoots(beforeAnalysisAccess, instrumentationData.foreignCalls());
        OffHeapStorage.singleton().registerSymbolsAsReachable();
        Instrumentation.singleton().registerSymbolsAsReachable();
        // Hooks are registered before analysis, so the runtime support can include them in the
        // image.
        addHooks(runtimeData);
        registerTypes(beforeAnalysisAccess);
    }

    private static void registerTypes(FeatureImpl.BeforeAnalysisAccessImpl access) {
        final RuntimeReflectionSupport reflection = (RuntimeReflectionSupport) ImageSingletons.lookup(RuntimeReflectionSupport.class);
        // Every class passed in is kept for reflection through PreserveOptionsSupport; the
        // existing note covers the extra heap registration for non-abstract types.
        final Consumer<Class<?>> register = clazz -> {
            PreserveOptionsSupport.registerType(reflection, clazz);
            AnalysisType type = access.getMetaAccess().lookupJavaType(clazz);
            if (!type.isAbstract()) {
                /* Concrete types are additionally registered as present in the image heap. */
                access.registerAsInHeap(clazz);
            }
        };
        // LCOV and heap-reason types are registered only when their options are on, while the
        // metadata and common instrumentation types are always registered.
        if (ProfilingOptions.ProfilingLCOV.getValue()) {
            LCOVMetadata.registerTypes(register);
        }
        if (ProfilingOptions.ProfileObjectAccesses.getValue()) {
            ImageHeapSerializedReasonVisitor.registerTypes(register);
        }
        Metadata.registerTypes(register);
        CommonInstrumentationData.registerTypes(register);
    }

    private static void addHooks(ProfilingData runtimeData) {
        // With dump hooks disabled, none of the shutdown, periodic or LCOV hooks is added.
        if (!ProfilingOptions.isProfileDumpHooksEnabled()) {
            return;
        }
        addShutdownDumpingHook();
        addPeriodicDumpingHooks(runtimeData);
        if (ProfilingOptions.ProfilingLCOV.getValue()) {
            addLCOVDumperShutdownHook();
        }
    }

    /**
     * The periodic dumper may supply a startup hook, a teardown hook, both or neither; each null
     * hook is simply skipped.
     */
    private static void addPeriodicDumpingHooks(ProfilingData runtimeData) {
        PeriodicProfileDumper periodicProfileDumper = runtimeData.periodicProfileDumper();
        RuntimeSupport.Hook periodicStartupHook = periodicProfileDumper.startupHook();
        if (periodicStartupHook != null) {
            RuntimeSupport.getRuntimeSupport().addStartupHook(periodicStartupHook);
        }
        RuntimeSupport.Hook periodicShutdownHook = periodicProfileDumper.teardownHook();
        if (periodicShutdownHook != null) {
            RuntimeSupport.getRuntimeSupport().addShutdownHook(periodicShutdownHook);
        }
    }

    /**
     * A null shutdown hook from ProfilingData means nothing is registered.
     */
    private static void addShutdownDumpingHook() {
        RuntimeSupport.Hook shutdownHook = ProfilingData.getShutdownHook();
        if (shutdownHook != null) {
            RuntimeSupport.getRuntimeSupport().addShutdownHook(shutdownHook);
        }
    }

    /**
     * The LCOV shutdown hook is added after the profile dumping hooks and is skipped when null.
     */
    private static void addLCOVDumperShutdownHook() {
        RuntimeSupport.Hook shutdownHook = LCOVDumper.getShutdownHook();
        if (shutdownHook != null) {
            RuntimeSupport.getRuntimeSupport().addShutdownHook(shutdownHook);
        }
    }

    private static void registerForeignCallsAsAnalysisRoots(FeatureImpl.BeforeAnalysisAccessImpl access, List<SnippetRuntime.SubstrateForeignCallDescriptor> substrateForeignCallDescriptors) {
        AnalysisMetaAccess metaAccess = access.getMetaAccess();
        for (SnippetRuntime.SubstrateForeignCallDescriptor foreignCall : substrateForeignCallDescriptors) {
            // The root reason names this feature class so the analysis can report why the method
            // is included; the method variant key array is empty.
            access.registerAsRoot((AnalysisMethod) foreignCall.findMethod(metaAccess), true, "Profiling support, registered in " + ProfilingFeature.class, new MethodVariant.MethodVariantKey[0]);
        }
    }

    public void beforeCompilation(Feature.BeforeCompilationAccess access) {
        // The access is cast to the hosted implementation type that Instrumentation expects; the
        // same holds for afterHeapLayout below.
        Instrumentation.singleton().beforeCompilation((FeatureImpl.BeforeCompilationAccessImpl) access);
    }

    public void afterHeapLayout(Feature.AfterHeapLayoutAccess access) {
        FeatureImpl.AfterHeapLayoutAccessImpl accessImpl = (FeatureImpl.AfterHeapLayoutAccessImpl) access;
        Instrumentation.singleton().afterHeapLayout(accessImpl);
    }

    /**
     * The reason section and both symbols derive from one base name; the start and end symbols add
     * a "__" prefix and a "_b" or "_e" suffix, giving "__cahp_b" and "__cahp_e".
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    private static final SectionName SVM_IMAGE_HEAP_REASONS = new SectionName.ProgbitsSectionName("cahp");
    private static final String SVM_IMAGE_HEAP_REASONS_SYMBOL_NAME = "cahp";
    static final String SVM_IMAGE_HEAP_REASONS_START_SYMBOL_NAME = "__" + SVM_IMAGE_HEAP_REASONS_SYMBOL_NAME + "_b";
    static final String SVM_IMAGE_HEAP_REASONS_END_SYMBOL_NAME = "__" + SVM_IMAGE_HEAP_REASONS_SYMBOL_NAME + "_e";

    /**
     * Runs only when object accesses are profiled, because only then is the reason support
     * installed.
     */
    public void afterAbstractImageCreation(InternalFeature.AfterAbstractImageCreationAccess access) {
        if (ProfilingOptions.ProfileObjectAccesses.getValue()) {
            FeatureImpl.AfterAbstractImageCreationAccessImpl accessImpl = (FeatureImpl.AfterAbstractImageCreationAccessImpl) access;
            AbstractImage image = accessImpl.getImage();
            ObjectFile objectFile = image.getObjectFile();
            Reason root = EnterpriseImageHeapReasonSupport.singleton().universe();
            ImageHeapLayoutInfo heapLayout = accessImpl.getHeapLayout();
            final byte[] bytes;
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); DataOutputStream dos = new DataOutputStream(baos)) {
                // The reason tree is compressed in place before serialization. Serialization then
                // writes only the reasons the filter keeps, using the heap layout.
                root.compress();
                Serializer.toBinary(dos, root, ProfilingFeature::shouldKeepReasonForProfiling, heapLayout);
                dos.flush();
                bytes = baos.toByteArray();
            } catch (IOException e) {
                // The stream is in memory, but the checked exception still has to be wrapped to
                // escape this callback.
                throw new UncheckedIOException(e);
            }
            // The serialized bytes become a new progbits section aligned to the object file's page
            // size.
            ObjectFile.ProgbitsSectionImpl bufferImpl = new BasicProgbitsSectionImpl(bytes);
            ObjectFile.Section section = objectFile.newProgbitsSection(SVM_IMAGE_HEAP_REASONS.getFormatDependentName(objectFile.getFormat()), objectFile.getPageSize(), false, false, bufferImpl);
            int wordSize = SubstrateTarget.getWordSize();
            boolean internalSymbolsAreGlobal = SubstrateOptions.InternalSymbolsAreGlobal.getValue();
            // A symbol named after the section marks its start at offset 0 with size 0.
            objectFile.createDefinedSymbol(section.getName(), section, 0, 0, false, false, false);
            // The start symbol sits at offset 0 and the end symbol at offset bytes.length, just
            // past the last byte; for 4096 bytes the end is offset 4096. Both are word-sized and
            // become global only when InternalSymbolsAreGlobal is set.
            objectFile.createDefinedSymbol(SVM_IMAGE_HEAP_REASONS_START_SYMBOL_NAME, section, 0, wordSize, false, internalSymbolsAreGlobal, internalSymbolsAreGlobal);
            objectFile.createDefinedSymbol(SVM_IMAGE_HEAP_REASONS_END_SYMBOL_NAME, section, bytes.length, wordSize, false, internalSymbolsAreGlobal, internalSymbolsAreGlobal);
        }
    }

    /**
     * Used as a prefix match, so classes in subpackages of the metadata package also count as
     * metadata.
     */
    private static final String METADATA_PACKAGE_NAME = Metadata.class.getPackageName();

    /**
     * Drops reasons whose object infos refer exclusively to classes in the profiling metadata
     * package; all other reasons are kept.
     */
    private static boolean shouldKeepReasonForProfiling(Reason reason) {
        if (reason instanceof ReasonWithObjectInfos reasonWithObjectInfos && reasonWithObjectInfos.hasInfos()) {
            // For example, infos that are all metadata-package objects make this return false,
            // while a single object from any other package keeps the reason; reasons without infos
            // fall through to true.
            for (NativeImageHeap.ObjectInfo info : reasonWithObjectInfos.infos()) {
                if (!info.getObjectClass().getPackageName().startsWith(METADATA_PACKAGE_NAME)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Methods are collected before types, and the compressed metadata must be stored in
     * ProfilingData before the forest is traced, because tracing reads it back from there.
     */
    public void afterCompilation(Feature.AfterCompilationAccess access) {
        Metadata.Builder builder = Instrumentation.singleton().metadataBuilder();

        FeatureImpl.AfterCompilationAccessImpl accessImpl = (FeatureImpl.AfterCompilationAccessImpl) access;
        HostedUniverse universe = accessImpl.getUniverse();

        collectMethods(builder, universe);
        collectTypes(builder, universe);
        ProfilingData.singleton().setMetadata(builder.compressedBuild());
        traceCallingContextForest(ProfilingData.singleton().metadata());
    }

    private static void collectMethods(Metadata.Builder builder, HostedUniverse universe) {
        for (HostedMethod method : getUniverseMethods(builder, universe)) {
            builder.add(method);
            // Besides the method itself, the types it refers to are added to the metadata.
            builder.addMethodTypes(method);
        }
    }

    private static Collection<HostedMethod> getUniverseMethods(Metadata.Builder builder, HostedUniverse universe) {
        // When JFR execution sampling is supported, any compiled method may appear in samples, so
        // every universe method is included.
        if (JfrEnterpriseExecutionSamplerSupported.isSupported()) {
            /* With JFR execution sampling supported, all methods of the universe are included. */
            return new HashSet<>(universe.getMethods());
        } else {
            HashSet<Integer> methodIDs = getMethodIDsFromInstrumentedPositions(builder);
            // Without JFR sampling, only methods whose analysis id appears in some code position
            // of the calling-context forest are kept.
            return universe.getMethods().stream().filter(m -> methodIDs.contains(m.wrapped.getId())).collect(Collectors.toList());
        }
    }

    private static HashSet<Integer> getMethodIDsFromInstrumentedPositions(Metadata.Builder builder) {
        HashSet<Integer> methodIDs = new HashSet<>();
        // Walks every calling context from callee to caller and records each position's method id;
        // repeated ids collapse in the set.
        builder.forest().forEach((cursor, context) -> context.traverseFromCallee(codePosition -> methodIDs.add(codePosition.methodID())));
        return methodIDs;
    }

    private static void collectTypes(Metadata.Builder builder, HostedUniverse universe) {
        for (HostedType type : universe.getTypes()) {
            if (shouldIncludeInMetadata(type.getWrapped())) {
                builder.add(type);
            }
        }
    }

    /**
     * Only reachable analysis types enter the metadata.
     */
    public static boolean shouldIncludeInMetadata(AnalysisType type) {
        return type.isReachable();
    }

    /**
     * Prints one line per calling context when PrintProfilingForest is set. Each line holds
     * methodID:bci segments ending in "<" from callee outward, then each payload with its kind and
     * counter id, for example "PGO: Info: CallingContext: 12:5<7:0<, Payload: ...".
     */
    private static void traceCallingContextForest(Metadata metadata) {
        if (!ProfilingOptions.PrintProfilingForest.getValue()) {
            return;
        }
        metadata.forest().forEach((cursor, context) -> {
            StringBuilder sb = new StringBuilder("PGO: Info: CallingContext: ");
            context.traverseFromCallee(codePosition -> {
                sb.append(codePosition.methodID());
                sb.append(":");
                sb.append(codePosition.bci());
                sb.append("<");
            });
            cursor.forEachPayload(payload -> {
                sb.append(", Payload: ");
                sb.append(payload);
                sb.append(", kind: ");
                sb.append(payload.key());
                sb.append(", counter id: ");
                sb.append(payload.value());
            });
            System.out.println(sb);
        });
    }

    /**
     * A compile queue policy that applies the high-tier instrumentation phase just before a graph
     * is encoded.
     */
    public static class ProfilingPolicy extends CompileQueue.Policy {
        public ProfilingPolicy(HostedUniverse universe) {
            super(universe);
        }

        @Override
        public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
            Instrumentation instrumentation = Instrumentation.singleton();
            BasePhase<CoreProviders> highTierInstrumentationPhase = instrumentation.highTierInstrumentationPhase();
            // Nothing is applied when the instrumentation has no high-tier phase or when the
            // method is not selected for instrumentation.
            if (highTierInstrumentationPhase != null && instrumentation.shouldInstrument(method)) {
                highTierInstrumentationPhase.apply(graph, context);
            }
        }
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // CGlobalDataFeature must be registered together with this feature.
        return List.of(CGlobalDataFeature.class);
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // The feature is active when instrumentation-based profiling is enabled or the sampling
        // profiler is on; otherwise none of its callbacks run.
        return ProfilingOptions.ProfilingEnabled.getValue() || ProfilingOptions.isSamplingProfilerEnabled();
    }
}
