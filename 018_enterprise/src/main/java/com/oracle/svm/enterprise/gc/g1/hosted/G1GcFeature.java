/*
 * Adds a G1 collector to the image build when DebugOptions.UseG1GC is set. afterRegistration
 * rejects unsupported platforms and option sets, derives the object layout, and registers the
 * heap, runtime, memory, pinning, image-heap layout and allocation-snippet singletons.
 * beforeAnalysis keeps the fields listed in FieldRegistry reachable, and beforeCompilation builds
 * FieldRegistry's offset table and hands it to AllocationState. The remaining hooks register G1
 * foreign calls and lowerings. The ObjectLayout added first feeds both AllocationState and the
 * offset table, and the fields registered before analysis are the ones whose offsets are written
 * before compilation.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.OS;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateTargetDescription;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateAllocationSnippets;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.image.ImageHeapLayouter;
import com.oracle.svm.core.jdk.management.ManagementFeature;
import com.oracle.svm.core.jdk.management.ManagementSupport;
import com.oracle.svm.core.os.CommittedMemoryProvider;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.core.posix.jvmstat.PerfDataMemoryFeature;
import com.oracle.svm.enterprise.core.jvmstat.PerfDataSupport;
import com.oracle.svm.enterprise.gc.g1.AllocationState;
import com.oracle.svm.enterprise.gc.g1.G1CommittedMemoryProvider;
import com.oracle.svm.enterprise.gc.g1.G1MemoryMXBean;
import com.oracle.svm.enterprise.gc.g1.G1PerfData;
import com.oracle.svm.enterprise.gc.g1.G1PinnedObjectSupport;
import com.oracle.svm.enterprise.gc.g1.G1Registrations;
import com.oracle.svm.enterprise.gc.g1.GcRuntime;
import com.oracle.svm.enterprise.gc.g1.ImageHeapInfo;
import com.oracle.svm.enterprise.gc.g1.snippets.G1AllocationSnippets;
import com.oracle.svm.enterprise.gc.g1.snippets.G1ForeignCalls;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.thread.VMThreadMTFeature;
import com.sun.management.GarbageCollectorMXBean;

import java.lang.management.MemoryMXBean;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugHandlersFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetCounter;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.PinnedObjectSupport;

@AutomaticFeature
public class G1GcFeature implements InternalFeature {

    @Platforms(Platform.HOSTED_ONLY.class)
    public G1GcFeature() {
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // None of the other hooks run unless this option is true.
        return DebugOptions.UseG1GC.getValue();
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // FieldRegistry.writeThreadOffsets looks up the VMThreadMTFeature singleton, and
        // afterRegistration uses ManagementSupport.
        return Arrays.asList(VMThreadMTFeature.class, ManagementFeature.class, PerfDataMemoryFeature.class);
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Runs first, so an unsupported platform or option set fails before any singleton is
        // registered.
        checkPlatformSupport();

        // Added before AllocationState is built, because its constructor takes the layout and
        // FieldRegistry later reads it back from ImageSingletons.
        ObjectLayout ol = createObjectLayout();
        ImageSingletons.add(ObjectLayout.class, ol);

        /* Register PerfData */
        G1PerfData perfData = null;
        // This is the same test as FieldRegistry's perf-data condition. When it fails, perfData
        // stays null and the perf-data fields get -1 in the offset table.
        if (ImageSingletons.contains(PerfDataSupport.class)) {
            perfData = new G1PerfData();
        }

        // One instance is registered as both Heap and AllocationState, so lookups under either key
        // reach the same state. GcRuntime is then built from parts of that instance.
        AllocationState ai = new AllocationState(SubstrateOptions.getPageSize(), ol, perfData);
        ImageSingletons.add(Heap.class, ai);
        ImageSingletons.add(AllocationState.class, ai);
        ImageSingletons.add(GcRuntime.class, new GcRuntime(ai.getGC(), ai.getRuntimeCodeInfoGCSupport(), ai.getObjectHeader(), AllocationState.getImageHeapInfo(),
                        ai.getImageHeapOffsetInAddressSpace(), ai.getPreferredAddressSpaceAlignment()));

        ManagementSupport managementSupport = ManagementSupport.getSingleton();
        managementSupport.addPlatformManagedObjectSingleton(MemoryMXBean.class, new G1MemoryMXBean());
        // No collector beans are exposed, because the list is empty.
        managementSupport.addPlatformManagedObjectList(GarbageCollectorMXBean.class, Collections.emptyList());
        // Registered under both the generic and the G1 key so callers of either get the same
        // object. Pinned-object support below is registered the same way.
        G1CommittedMemoryProvider cmp = new G1CommittedMemoryProvider();
        ImageSingletons.add(CommittedMemoryProvider.class, cmp);
        ImageSingletons.add(G1CommittedMemoryProvider.class, cmp);
        G1PinnedObjectSupport pos = new G1PinnedObjectSupport();
        ImageSingletons.add(PinnedObjectSupport.class, pos);
        ImageSingletons.add(G1PinnedObjectSupport.class, pos);

        ImageSingletons.add(ImageHeapLayouter.class, new G1ImageHeapLayouter());
        ImageSingletons.add(SubstrateAllocationSnippets.class, new G1AllocationSnippets());
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        // The cast relies on the hosted implementation, which provides registerAsUsed and the
        // field registration calls.
        FeatureImpl.BeforeAnalysisAccessImpl accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        accessImpl.registerAsUsed(Object[].class);
        FieldRegistry.registerAnalysisFields(accessImpl);
        G1Registrations.registerForAnalysis(accessImpl);
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        FeatureImpl.BeforeCompilationAccessImpl accessImpl = (FeatureImpl.BeforeCompilationAccessImpl) access;
        AllocationState state = AllocationState.get();
        ImageHeapInfo imageHeap = AllocationState.getImageHeapInfo();
        // The image-heap info and its region-type and free-space arrays are registered as
        // immutable, as the offset table is below.
        accessImpl.registerAsImmutable(imageHeap);
        accessImpl.registerAsImmutable(imageHeap.getRegionTypes());
        accessImpl.registerAsImmutable(imageHeap.getRegionFreeSpaces());
        // Built here, after analysis, because it needs the field offsets. The same array is stored
        // in AllocationState and then registered as immutable.
        byte[] fieldOffsets = FieldRegistry.buildOffsetTable(accessImpl);
        state.setImageHeapBytes(fieldOffsets);
        accessImpl.registerAsImmutable(fieldOffsets);
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        G1ForeignCalls.registerForeignCalls(foreignCalls);
        G1AllocationSnippets.registerForeignCalls(foreignCalls);
    }

    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Iterable<DebugHandlersFactory> factories, Providers providers, SnippetReflectionProvider snippetReflection,
                                  Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        // Uses the null counter factory, so these lowerings create no snippet counters.
        new G1ForeignCalls.G1Lowerings(options, factories, SnippetCounter.Group.NullFactory, providers, snippetReflection).registerLowerings(lowerings);
        G1AllocationSnippets.registerAllocationLowerings(options, factories, providers, snippetReflection, lowerings);
    }

    private static void checkPlatformSupport() {
        // Each guarantee raises a user error with its message, and the first failing check is the
        // one reported. Only Linux on AMD64 gets past these two checks, which fixes the sizes used
        // in createObjectLayout.
        UserError.guarantee(OS.getCurrent() == OS.LINUX, "The G1 garbage collector is currently only supported on Linux.");
        UserError.guarantee(Platform.includedIn(Platform.AMD64.class), "The G1 garbage collector is currently only supported on AMD64.");

        /* Check that no incompatible options are set and that all required options are enabled. */
        UserError.guarantee(!SubstrateOptions.UseSerialGC.getValue(), "Only one garbage collector can be used at a time.");
        UserError.guarantee(!SubstrateOptions.UseEpsilonGC.getValue(), "Only one garbage collector can be used at a time.");
        // The %s is filled with the name of the option being checked, so each failure names the
        // option that must be enabled.
        final String noSupportHint = "When using the G1 garbage collector, the option '%s' must be enabled.";
        UserError.guarantee(SubstrateOptions.SpawnIsolates.getValue(), noSupportHint, SubstrateOptions.SpawnIsolates.getName());
        UserError.guarantee(SubstrateOptions.MultiThreaded.getValue(), noSupportHint, SubstrateOptions.MultiThreaded.getName());
        UserError.guarantee(SubstrateOptions.UseDedicatedVMOperationThread.getValue(), noSupportHint, SubstrateOptions.UseDedicatedVMOperationThread.getName());
        UserError.guarantee(SubstrateOptions.UseReferenceHandlerThread.getValue(), noSupportHint, SubstrateOptions.UseReferenceHandlerThread.getName());
        UserError.guarantee(SubstrateOptions.AutomaticReferenceHandling.getValue(), noSupportHint, SubstrateOptions.AutomaticReferenceHandling.getName());
        UserError.guarantee(SubstrateOptions.UseNullRegion.getValue(), noSupportHint, SubstrateOptions.UseNullRegion.getName());
        UserError.guarantee(!SubstrateOptions.supportCompileInIsolates(), "Isolated compilation is not supported with the G1 garbage collector.");
    }

    /**
     * With compressed references, referenceSize is 4: typeIdEnd, firstFieldOffset and
     * arrayLengthOffset are 8, arrayBaseOffset is 12 and the header size is 4. Without them,
     * referenceSize is 8: those offsets are 16, arrayBaseOffset is 20 and the header size is 12.
     */
    private static ObjectLayout createObjectLayout() {
        SubstrateTargetDescription target = ConfigurationValues.getTarget();
        int referenceSize = getReferenceSize(target);
        int alignment = 8;

        int hubOffset = 0;
        // The first two reference-sized slots after the hub are reserved, so instance fields and
        // the array length both start at typeIdEnd.
        int typeIdEnd = hubOffset + 2 * referenceSize;
        int firstFieldOffset = typeIdEnd;

        int arrayLengthOffset = typeIdEnd;

        // Array elements start right after the int array length, 4 bytes later on AMD64.
        int arrayBaseOffset = arrayLengthOffset + target.arch.getPlatformKind(JavaKind.Int).getSizeInBytes();

        int objectHeaderSize = computeHeaderSize(hubOffset, referenceSize);
        return new ObjectLayout(target, referenceSize, alignment, hubOffset, firstFieldOffset, arrayLengthOffset, arrayBaseOffset, objectHeaderSize);
    }

    private static int computeHeaderSize(int hubOffset, int referenceSize) {
        // A compressed header is one reference; an uncompressed one adds half a reference, so 8
        // becomes 8 + 4 = 12.
        if (DebugOptions.useCompressedReferences()) {
            return hubOffset + referenceSize;
        } else {
            // A power of two keeps the halving by shift exact.
            assert CodeUtil.isPowerOf2(referenceSize);
            return hubOffset + referenceSize + (referenceSize >>> 1);
        }
    }

    private static int getReferenceSize(SubstrateTargetDescription target) {
        JavaKind kind = JavaKind.Object;
        // Compressed references are sized as an int, otherwise as a full object pointer for the
        // target.
        if (DebugOptions.useCompressedReferences()) {
            kind = JavaKind.Int;
        }
        return target.arch.getPlatformKind(kind).getSizeInBytes();
    }
}
