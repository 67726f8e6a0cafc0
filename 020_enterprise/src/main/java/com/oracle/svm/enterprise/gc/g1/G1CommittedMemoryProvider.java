/*
 * Reserves and releases the G1 heap's address space for an isolate. initialize sends the command
 * line and option data through the native bridge into a zeroed stack HeapOptions struct, and
 * checks that the parsed address-space size can hold the region-rounded image heap at its offset.
 * It then reserves that range, lets ImageHeapProvider place the image heap inside it and write the
 * heap base, and records the reservation and sizes on the registered singleton. The getters only
 * return meaningful values after a successful initialize, and tearDown frees the whole recorded
 * reservation.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.IsolateArguments;
import com.oracle.svm.core.NeverInline;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.UnmanagedMemoryUtil;
import com.oracle.svm.core.container.Container;
import com.oracle.svm.core.container.ContainerLibrary;
import com.oracle.svm.core.graal.snippets.CEntryPointSnippets;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.os.AbstractCommittedMemoryProvider;
import com.oracle.svm.core.os.AbstractImageHeapProvider;
import com.oracle.svm.core.os.CommittedMemoryProvider;
import com.oracle.svm.core.os.ImageHeapProvider;
import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.core.util.UnsignedUtils;
import com.oracle.svm.enterprise.core.AddressSpaceReserver;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.gc.g1.nativelib.G1NativeBridge;
import com.oracle.svm.enterprise.gc.g1.nativelib.SharedGCStructs;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.core.common.CompressEncoding;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.struct.SizeOf;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

/** This class manages the heap address space. */
public class G1CommittedMemoryProvider extends AbstractCommittedMemoryProvider {
    /**
     * Start of the range reserved in initialize; releaseAddressSpace frees from here.
     */
    private Pointer reservedBase;
    /**
     * Reserved length, equal to the parsed heapAddressSpaceSize, so that free releases exactly
     * what was reserved.
     */
    private UnsignedWord reservedSize;
    private UnsignedWord alignment;
    private UnsignedWord maxHeapSize;
    /**
     * Physical memory size as reported by the native option parser, which receives the container
     * memory limit when containerized.
     */
    private UnsignedWord physicalMemorySize;

    @Platforms(Platform.HOSTED_ONLY.class)
    public G1CommittedMemoryProvider() {
        // Construction happens only at image build time and requires the SpawnIsolates option to
        // be enabled.
        assert SubstrateOptions.SpawnIsolates.getValue();
    }

    @Override
    @Uninterruptible(reason = "Still being initialized.")
    public int initialize(WordPointer heapBasePointer, IsolateArguments arguments) {
        // The runtime arguments are forwarded to the native parser so that command-line options
        // can influence the heap settings.
        int argc = arguments.getArgc();
        CCharPointerPointer argv = arguments.getArgv();

        /*
         * Determine the heap's address space size (and some other important parameters) by parsing
         * the options.
         */
        UnsignedWord imageHeapOffset = WordFactory.unsigned(GcRuntime.get().getImageHeapOffsetInAddressSpace());
        // Rounds the image heap up to whole regions; for example, with 1 MiB regions a 2.5 MiB
        // image heap counts as 3 MiB.
        UnsignedWord imageHeapSize = UnsignedUtils.roundUp(AbstractImageHeapProvider.getImageHeapSizeInFile(), WordFactory.unsigned(getRegionSize()));
        UnsignedWord alignment = WordFactory.unsigned(Heap.getHeap().getPreferredAddressSpaceAlignment());

        int size = SizeOf.get(SharedGCStructs.HeapOptions.class);
        SharedGCStructs.HeapOptions options = StackValue.get(SharedGCStructs.HeapOptions.class);
        // Zeroing the struct ensures that any field the parser leaves unset reads as 0 rather than
        // stack contents.
        UnmanagedMemoryUtil.fill((Pointer) options, WordFactory.unsigned(size), (byte) 0);

        boolean containerized = Container.isSupported() && Container.singleton().isContainerized();
        // Outside a container, 0 is passed for both the memory limit and the processor count.
        long memoryLimit = containerized ? ContainerLibrary.getMemoryLimitInBytes() : 0;
        int processorCount = containerized ? ContainerLibrary.getActiveProcessorCount() : 0;

        G1NativeBridge.parseOptions(240201, argc, argv,
                        (CCharPointer) GCOptions.HOSTED_OPTIONS_DATA.get(), (CCharPointer) GCOptions.RUNTIME_OPTIONS_DATA.get(),
                        ReferenceAccess.singleton().getAddressSpaceSize(), alignment, imageHeapOffset, imageHeapSize,
                        EnterpriseCoreOptions.useCompressedReferences(), getCompressedReferenceShift(), containerized, memoryLimit, processorCount,
                        options);

        // The parsed size may not exceed the span addressable by references.
        assert options.heapAddressSpaceSize().belowOrEqual(ReferenceAccess.singleton().getAddressSpaceSize()) : "must be";
        // Fails with 802 when the space cannot hold the image heap at its offset; for example,
        // offset 0 plus 3 regions needs at least 3 regions.
        if (options.heapAddressSpaceSize().belowThan(imageHeapOffset.add(imageHeapSize))) {
            return 802;
        }

        /* Reserve the whole address space for the heap. */
        Pointer reservedAddress = reserveAddressSpace(options.heapAddressSpaceSize(), alignment);
        // A null reservation yields 801, and nothing has been allocated yet that needs freeing.
        if (reservedAddress.isNull()) {
            return 801;
        }

        int error = ImageHeapProvider.get().initialize(reservedAddress, options.heapAddressSpaceSize(), heapBasePointer, (WordPointer) WordFactory.nullPointer());
        // The reservation is freed on failure so that a failed initialize leaves no address space
        // behind.
        if (error != 0) {
            VirtualMemoryProvider.get().free(reservedAddress, options.heapAddressSpaceSize());
            return error;
        }

        // Publishes the heap base that the image heap provider wrote through heapBasePointer.
        CEntryPointSnippets.setHeapBase((PointerBase) heapBasePointer.read());

        // Results are stored on the instance looked up from CommittedMemoryProvider, not
        // necessarily on this object.
        G1CommittedMemoryProvider provider = getInstance();
        provider.reservedBase = reservedAddress;
        provider.reservedSize = options.heapAddressSpaceSize();
        provider.alignment = alignment;
        provider.maxHeapSize = options.maxHeapSize();
        provider.physicalMemorySize = options.physicalMemorySize();

        return 0;
    }

    @Uninterruptible(reason = "Still being initialized.")
    private static Pointer reserveAddressSpace(UnsignedWord size, UnsignedWord alignment) {
        // A registered AddressSpaceReserver takes precedence over VirtualMemoryProvider; either
        // way the caller checks for a null result.
        if (ImageSingletons.contains(AddressSpaceReserver.class)) {
            return AddressSpaceReserver.singleton().reserve(size, alignment);
        } else {
            return VirtualMemoryProvider.get().reserve(size, alignment, false);
        }
    }

    @NeverInline("Prevent optimizations to force loading a new instance reference.")
    @Uninterruptible(reason = "Called from uninterruptible code.")
    public static G1CommittedMemoryProvider getInstance() {
        return (G1CommittedMemoryProvider) CommittedMemoryProvider.get();
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public UnsignedWord getAlignment() {
        return alignment;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public UnsignedWord getMaxHeapSize() {
        return maxHeapSize;
    }

    /** Returns the physical memory size. */
    public UnsignedWord getPhysicalMemorySize() {
        return physicalMemorySize;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getMaxRegionCount() {
        // Maximum heap size divided by region size; for example, 512 MiB with 1 MiB regions gives
        // 512, and the assert checks that the value fits in an int.
        long rawValue = getMaxHeapSize().unsignedDivide(getRegionSize()).rawValue();
        assert (int) rawValue == rawValue;
        return (int) rawValue;
    }

    @Fold
    static int getCompressedReferenceShift() {
        // Folded into a build-time constant taken from the image's compression encoding.
        return ImageSingletons.lookup(CompressEncoding.class).getShift();
    }

    @Fold
    protected static int getRegionSize() {
        // The region-size option is narrowed to an int, and callers treat it as a word count of
        // bytes.
        return (int) GCOptions.G1HeapRegionSize.getValue();
    }

    @Override
    @Uninterruptible(reason = "Tear-down in progress.")
    public int tearDown() {
        // Uses the current heap base only for the sanity check; the whole reservation recorded in
        // initialize is freed.
        return releaseAddressSpace(KnownIntrinsics.heapBase());
    }

    @Uninterruptible(reason = "Tear-down in progress.")
    private int releaseAddressSpace(Pointer address) {
        // The heap base must lie no further than one region past the start of the reservation.
        assert address.aboveOrEqual(reservedBase) && address.belowOrEqual(reservedBase.add(getRegionSize()));
        // Returns 19 if the free call reports failure, and 0 otherwise.
        if (VirtualMemoryProvider.get().free(reservedBase, reservedSize) != 0) {
            return 19;
        }
        return 0;
    }
}
