package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.Isolates;
import com.oracle.svm.core.SubstrateGCOptions;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.annotate.NeverInline;
import com.oracle.svm.core.annotate.RestrictHeapAccess;
import com.oracle.svm.core.annotate.Uninterruptible;
import com.oracle.svm.core.c.function.CEntryPointCreateIsolateParameters;
import com.oracle.svm.core.c.function.CEntryPointErrors;
import com.oracle.svm.core.c.function.CEntryPointSetup;
import com.oracle.svm.core.genscavenge.HeapOptions;
import com.oracle.svm.core.genscavenge.HeapPolicy;
import com.oracle.svm.core.graal.snippets.CEntryPointSnippets;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.locks.VMMutex;
import com.oracle.svm.core.log.Log;
import com.oracle.svm.core.os.AbstractCommittedMemoryProvider;
import com.oracle.svm.core.os.CommittedMemoryProvider;
import com.oracle.svm.core.os.ImageHeapProvider;
import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.core.thread.VMOperation;
import com.oracle.svm.core.util.PointerUtils;
import com.oracle.svm.core.util.UnsignedUtils;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageLoader;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageRegions;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.core.common.CompressEncoding;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Isolate;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.struct.RawField;
import org.graalvm.nativeimage.c.struct.RawStructure;
import org.graalvm.nativeimage.c.struct.SizeOf;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.nativeimage.impl.UnmanagedMemorySupport;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

/**
 * Committed memory provider that manages a reserved address range with free lists. Virtual memory
 * operations are delegated to {@link VirtualMemoryProvider}.
 */
public class EnterpriseAddressRangeCommittedMemoryProvider extends AbstractCommittedMemoryProvider {
    private final MemoryStatistics statistics = SubstrateGCOptions.VerboseGC.getValue() ? new VerboseMemoryStatistics() : new NoopMemoryStatistics();

    private final VMMutex lock;
    /** A threshold at or above which a {@link FreeListNode} can be considered for allocation reuse. */
    private final UnsignedWord largeBlockThreshold;

    /**
     * A list of unused ranges of at least
     * {@link EnterpriseAddressRangeCommittedMemoryProvider#largeBlockThreshold} bytes that are
     * searched for allocations.
     *
     * The list is sorted by {@link FreeListNode#getStart} in increasing order.
     */
    private FreeListNode allocHead;
    /** Allocation list length. Service info for statistics. */
    private long allocCount;

    /**
     * A doubly-linked list of all unused ranges of the reserved address space. Ranges may still
     * contain committed memory until it is uncommitted after a garbage collection.
     *
     * This list is sorted by {@link FreeListNode#getStart} in increasing order.
     *
     * Freeing a range inserts it into the unused list, coalescing with immediate neighbors.
     */
    private FreeListNode unusedHead;
    /** Unused list length. Service info for statistics. */
    private long unusedCount;

    /** How much address space we've reserved. */
    private UnsignedWord reservedSize;

    @Platforms(Platform.HOSTED_ONLY.class)
    public EnterpriseAddressRangeCommittedMemoryProvider() {
        lock = new VMMutex();
        largeBlockThreshold = HeapPolicy.getLargeArrayThreshold();
    }

    /**
     * The largest contiguous address space that compressed references with the current shift can
     * address.
     */
    @Fold
    static UnsignedWord maxContiguousSpaceSize() {
        // Worked example: with a compression shift of 3 this is 1 << 35 bytes, i.e. 32 GiB; with
        // shift 0 it is 4 GiB. The heap reservation is capped at this so every reference stays
        // encodable relative to the heap base.
        return WordFactory.unsigned(1L << (((CompressEncoding) ImageSingletons.lookup(CompressEncoding.class)).getShift() + 32));
    }

    @Override
    @Uninterruptible(reason = "Still being initialized.")
    public int initialize(WordPointer isolatePointer, CEntryPointCreateIsolateParameters parameters) {
        // Default reservation; a nonzero reservedSpaceSize from version 1 or later parameters can
        // only shrink it, never grow it past the compressible range.
        UnsignedWord reservedHeapSize = maxContiguousSpaceSize();
        CCharPointer auxiliaryImagePath = WordFactory.nullPointer();
        UnsignedWord auxiliaryImageReservedSpaceSize = WordFactory.zero();
        if (parameters.isNonNull()) {
            // Only parameter versions 0 to 3 are accepted; fields are read only for versions that
            // define them.
            if (parameters.version() < 0 || parameters.version() > 3) {
                // Unsupported parameters version
                return 10;
            }
            if (parameters.version() >= 2) {
                auxiliaryImagePath = parameters.auxiliaryImagePath();
                auxiliaryImageReservedSpaceSize = parameters.auxiliaryImageReservedSpaceSize();
            }
            if (parameters.version() >= 1) {
                if (parameters.reservedSpaceSize().notEqual(0)) {
                    reservedHeapSize = UnsignedUtils.min(parameters.reservedSpaceSize(), maxContiguousSpaceSize());
                }
            }
        }
        // A zero auxiliary-image size from the parameters falls back to the build-time default, so
        // zero here never means "none requested" on its own.
        if (auxiliaryImageReservedSpaceSize.equal(WordFactory.zero())) {
            auxiliaryImageReservedSpaceSize = InlinedStringSupport.getReservedAuxiliaryImageBytes();
        }

        final UnsignedWord alignment = WordFactory.unsigned(Heap.getHeap().getPreferredAddressSpaceAlignment());
        // Reserves address space only; nothing is committed until allocate() commits parts of it.
        final Pointer heapBase = reserveAddressRange(reservedHeapSize, alignment, parameters);
        if (heapBase.isNull()) {
            // Reserving the address space failed
            return 801;
        }

        Pointer chunkBegin;
        if (SubstrateOptions.SpawnIsolates.getValue()) {
            WordPointer rwBegin = StackValue.get(WordPointer.class);
            // Maps the image heap at the start of the reservation and reports where its writable
            // part begins, so chunks are placed after it.
            int result = ImageHeapProvider.get().initialize(heapBase, reservedHeapSize, isolatePointer, rwBegin);
            if (result != CEntryPointErrors.NO_ERROR) {
                // Each failure path after a successful reservation releases the whole range so a
                // failed isolate creation does not leak address space.
                releaseAddressRange(heapBase, reservedHeapSize);
                return result;
            }
            // The heap base must be published before any code that decodes compressed references
            // runs in this isolate.
            CEntryPointSnippets.setHeapBase(Isolates.getHeapBase((Isolate) isolatePointer.read()));

            Pointer ro = (Pointer) rwBegin.read();
            // Chunks must start on a granularity boundary, because commit and uncommit work on
            // whole granules.
            chunkBegin = PointerUtils.roundUp((Pointer) rwBegin.read(), getGranularity());
            // Space left for chunks is the reservation minus the image heap; the auxiliary image
            // reservation must fit in it.
            UnsignedWord actualSpaceSize = reservedHeapSize.subtract(chunkBegin.subtract(heapBase));
            if (auxiliaryImageReservedSpaceSize.aboveThan(0)) {
                if (auxiliaryImageReservedSpaceSize.aboveThan(actualSpaceSize)) {
                    // Not enough space to accommodate the reserved space for the auxiliary image.
                    releaseAddressRange(heapBase, reservedHeapSize);
                    return 17;
                } else {
                    // Limit the space for the auxiliary image to the reserved size
                    actualSpaceSize = auxiliaryImageReservedSpaceSize;
                }
            }
            if (auxiliaryImagePath.isNonNull()) {
                WordPointer rxBegin = StackValue.get(WordPointer.class);
                WordPointer rwLimit = StackValue.get(WordPointer.class);
                int imageFdPublishResult = AuxiliaryImageLoader.get().loadAuxiliaryImage(chunkBegin, actualSpaceSize, auxiliaryImagePath, rxBegin, rwLimit);
                if (imageFdPublishResult != CEntryPointErrors.NO_ERROR) {
                    releaseAddressRange(heapBase, reservedHeapSize);
                    return imageFdPublishResult;
                }
                // With an auxiliary image loaded, the end of its writable part becomes the new
                // lower bound for chunks.
                ro = (Pointer) rwLimit.read();
            }

            if (auxiliaryImageReservedSpaceSize.aboveThan(0)) {
                // Once a reserved size exists, that whole size is taken by the auxiliary regions
                // even if the loaded image is smaller.
                AuxiliaryImageRegions.initializeRegions(chunkBegin, auxiliaryImageReservedSpaceSize);
                // The rest of the chunk is available for other use.
                ro = chunkBegin.add(auxiliaryImageReservedSpaceSize);
            }

            // Re-round because the auxiliary image end or reserved size need not be granule
            // aligned.
            chunkBegin = PointerUtils.roundUp(ro, getGranularity());
        } else {
            // Without spawned isolates the image heap is not inside the reservation, so the whole
            // reserved range is available for chunks.
            int error = protectSingleIsolateImageHeap();
            if (error != CEntryPointErrors.NO_ERROR) {
                return error;
            }
            isolatePointer.write(CEntryPointSetup.SINGLE_ISOLATE_SENTINEL);
            chunkBegin = heapBase;
        }

        /* remember the full heap space, so we know what to free */
        EnterpriseAddressRangeCommittedMemoryProvider rangeProvider = instance();
        rangeProvider.reservedSize = reservedHeapSize;

        /* First unused list node */
        UnsignedWord chunkSize = heapBase.add(reservedHeapSize).subtract(chunkBegin);
        // Initially one node covers all chunk space and is in both lists; this assumes the chunk
        // space is not below the large block threshold.
        rangeProvider.setUpFreeList(chunkBegin, chunkSize);

        return CEntryPointErrors.NO_ERROR;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.")
    protected Pointer reserveAddressRange(UnsignedWord size, UnsignedWord alignment, CEntryPointCreateIsolateParameters parameters) {
        return VirtualMemoryProvider.get().reserve(size, alignment);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.")
    protected void releaseAddressRange(Pointer start, UnsignedWord size) {
        VirtualMemoryProvider.get().free(start, size);
    }

    /**
     * Ensure current provider is used and not cached in the caller.
     *
     * Called from uninterruptible code during isolate creation
     */
    @NeverInline("Prevent optimizations to force loading a new instance reference.")
    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static EnterpriseAddressRangeCommittedMemoryProvider instance() {
        return (EnterpriseAddressRangeCommittedMemoryProvider) CommittedMemoryProvider.get();
    }

    /** Set up free and allocation list with the given start and chunk size. */
    @Uninterruptible(reason = "During setup, but the heap is safe to access.")
    private void setUpFreeList(Pointer start, UnsignedWord size) {
        // The unused list holds every free range; the allocation list is a subsequence of it
        // holding only ranges of at least largeBlockThreshold bytes, in the same address order.
        unusedHead = newFreeListNode(start, size);
        unusedCount = 1L;

        allocHead = unusedHead;
        allocCount = 1L;
    }

    /**
     * Preallocated so throwing it needs no heap allocation, which uninterruptible callers could
     * not do.
     */
    private static final OutOfMemoryError nodeAllocationError = new OutOfMemoryError("Could not allocate node for free list");

    /** Allocates a new base free list node without any custom list pointers set. */
    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static FreeListNode newFreeListNode(Pointer start, UnsignedWord size) {
        // calloc zeroes the node, so both list links and the committed range start out null;
        // callers rely on that instead of setting them.
        FreeListNode freeListNode = (FreeListNode) ImageSingletons.lookup(UnmanagedMemorySupport.class).calloc(SizeOf.unsigned(FreeListNode.class));
        if (freeListNode.isNull()) {
            /* Node allocation is a fundamental error condition. */
            throw nodeAllocationError;
        }
        freeListNode.setStart(start);
        freeListNode.setSize(size);
        return freeListNode;
    }

    /** Free a free list node and its custom, native data when it is not needed anymore. */
    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static void freeFreeListNode(FreeListNode freeListNode) {
        ImageSingletons.lookup(UnmanagedMemorySupport.class).free(freeListNode);
    }

    /**
     * Determines whether the given size is large enough for a free list node to be considered for
     * re-use. Smaller blocks are not tracked in the allocation list.
     *
     * @param size to check against the threshold for large blocks
     * @return {@code true} if the block can be considered for allocation re-use, {@code false}
     *         otherwise.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.")
    private boolean isLargeBlock(UnsignedWord size) {
        // Inclusive bound: a range exactly equal to the threshold is still allocatable.
        return size.aboveOrEqual(largeBlockThreshold);
    }

    /** Get the end address of a free list node that is not included in the range it tracks. */
    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static Pointer getNodeEnd(FreeListNode node) {
        return node.getStart().add(node.getSize());
    }

    /**
     * Extends the committed range recorded in a free list node by the part of the given committed
     * range that overlaps the node.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static void updateCommittedRange(FreeListNode node, Pointer committedStart, Pointer committedEnd) {
        // A node's committed range is either fully null or a nonempty start/end pair; half-null
        // ranges are not allowed.
        assert committedStart.isNull() == committedEnd.isNull();

        if (committedStart.isNonNull()) {
            assert committedStart.belowThan(committedEnd);
            Pointer nodeEnd = getNodeEnd(node);

            // Bail if there is no overlap with the node
            if (committedStart.belowThan(nodeEnd) && committedEnd.aboveThan(node.getStart())) {
                // Clamp the committed range to the range of the node
                Pointer finalCommittedStart = committedStart.aboveThan(node.getStart()) ? committedStart : node.getStart();
                Pointer finalCommittedEnd = committedEnd.belowThan(nodeEnd) ? committedEnd : nodeEnd;

                assert node.getCommittedStart().isNull() == node.getCommittedEnd().isNull();
                // Update node's stored committed range
                if (node.getCommittedStart().isNull() || finalCommittedStart.belowThan(node.getCommittedStart())) {
                    node.setCommittedStart(finalCommittedStart);
                }
                if (node.getCommittedEnd().isNull() || finalCommittedEnd.aboveThan(node.getCommittedEnd())) {
                    node.setCommittedEnd(finalCommittedEnd);
                }
            }
        }
    }

    /**
     * Resets the tracked committed range of a free list node and updates it to itself.
     *
     * If the node should no longer be tracking a committed range, it can be flushed without being
     * updated. This method handles bookkeeping to reset the stored committed range to "no committed
     * range". The committed range can later be re-initialized by {@link #updateCommittedRange}.
     *
     * @param node to flush and update its own committed range
     */
    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static void flushCommittedRange(FreeListNode node) {
        // After a node shrinks its old committed range may lie partly outside it; clearing and
        // re-adding clips it to the new bounds.
        Pointer committedStart = node.getCommittedStart();
        Pointer committedEnd = node.getCommittedEnd();
        if (committedStart.isNonNull()) {
            node.setCommittedStart(WordFactory.nullPointer());
            node.setCommittedEnd(WordFactory.nullPointer());
            updateCommittedRange(node, committedStart, committedEnd);
        }
    }

    @Override
    @Uninterruptible(reason = "Tear-down in progress.")
    public int tearDown() {
        // Don't care about the contents of the lists as the VM and GC are shutting down.

        // Free the container memory for free list native nodes
        PointerBase baseOfHeap = Isolates.getHeapBase(CurrentIsolate.getIsolate());

        // Only the unused list is walked because every allocation-list node is also an unused-list
        // node; walking both would free nodes twice.
        FreeListNode cursorFreeNode = unusedHead;
        while (cursorFreeNode.isNonNull()) {
            FreeListNode next = cursorFreeNode.getUnusedNext();
            freeFreeListNode(cursorFreeNode);
            cursorFreeNode = next;
        }

        // Unmap all of the reserved address space. May contain allocated and committed memory.
        return freeReservedMemory(baseOfHeap);
    }

    @Uninterruptible(reason = "Tear-down in progress.")
    protected int freeReservedMemory(PointerBase baseOfHeap) {
        // Unmaps the whole reservation from the heap base, which includes the image heap when
        // isolates are spawned.
        int error = VirtualMemoryProvider.get().free(baseOfHeap, reservedSize);
        if (error != 0) {
            // Unmapping the reserved address space failed
            return 19;
        }
        return CEntryPointErrors.NO_ERROR;
    }

    @Override
    @Uninterruptible(reason = "Entering a safepoint in this code can deadlock garbage collection.")
    public Pointer allocate(UnsignedWord size, UnsignedWord alignment, boolean executable) {
        // A chunk of memory to commit for the allocation
        Pointer commitStart = WordFactory.nullPointer();
        Pointer commitEnd = WordFactory.nullPointer();
        UnsignedWord commitSize = WordFactory.zero();

        // The return start address of the allocation
        Pointer allocStart;

        // The lock is taken without a thread state transition because this method is
        // uninterruptible and must not reach a safepoint.
        lock.lockNoTransitionUnspecifiedOwner();

        try {
            // Search for a free block large enough for size and alignment
            FreeListNode bestFreeNode = WordFactory.nullPointer();
            FreeListNode bestFreePrevious = WordFactory.nullPointer();
            // All bits set is the largest unsigned value, so the first fitting node always beats
            // it.
            UnsignedWord bestFreeNodeSize = WordFactory.unsigned(-1L);

            FreeListNode freePrevious = WordFactory.nullPointer();
            FreeListNode cursorFreeNode = allocHead;
            while (cursorFreeNode.isNonNull()) {
                UnsignedWord currentFreeNodeSize = cursorFreeNode.getSize();

                /*
                 * Attempt to place the return start address in tracked range, yet account for
                 * leading alignment.
                 */
                UnsignedWord remainingSize = currentFreeNodeSize.subtract(size);
                // Example: node start 0x1000 with alignment 0x4000 gives 0x3000 of leading padding
                // that the node must also hold after the allocation.
                UnsignedWord leadingAlignmentSize = PointerUtils.roundUp(cursorFreeNode.getStart(), alignment).subtract(cursorFreeNode.getStart());

                // Full size and alignment fits
                if (currentFreeNodeSize.aboveOrEqual(size) && currentFreeNodeSize.belowThan(bestFreeNodeSize) && remainingSize.aboveOrEqual(leadingAlignmentSize)) {

                    bestFreePrevious = freePrevious;
                    bestFreeNode = cursorFreeNode;
                    bestFreeNodeSize = currentFreeNodeSize;

                    // Stop scanning on an exact fit
                    if (currentFreeNodeSize.equal(size)) {
                        break;
                    }
                }

                freePrevious = cursorFreeNode;
                cursorFreeNode = cursorFreeNode.getAllocNext();
            }

            // No fitting range: returns null with nothing committed and the lists unchanged.
            if (bestFreeNode.isNull()) {
                return WordFactory.nullPointer();
            }

            UnsignedWord alignmentGranularity = getGranularity();

            /*
             * Calculate the entire range that needs to be committed. The resulting range always
             * respects alignment granularity.
             */
            Pointer freeStart = bestFreeNode.getStart();

            // Exclude leading alignment from returned start address
            allocStart = PointerUtils.roundUp(freeStart, alignment);

            // Example with granularity 0x1000: allocStart 0x4000 and size 0x1800 commit
            // 0x4000..0x6000, so 0x800 extra trailing bytes are committed but not returned.
            commitStart = PointerUtils.roundDown(allocStart, alignmentGranularity);
            // Include trailing alignment
            commitEnd = PointerUtils.roundUp(allocStart.add(size), alignmentGranularity);
            commitSize = commitEnd.subtract(commitStart);

            // Holds only if node starts and sizes are granule multiples, which setUpFreeList and
            // free keep.
            assert commitStart.aboveOrEqual(freeStart) && commitEnd.belowOrEqual(freeStart.add(bestFreeNodeSize));

            // On commit failure the lists are untouched, so the range stays free.
            if (VirtualMemoryProvider.get().commit(commitStart, commitSize, VirtualMemoryProvider.Access.READ | VirtualMemoryProvider.Access.WRITE | (executable ? VirtualMemoryProvider.Access.EXECUTE : 0)).isNull()) {
                return WordFactory.nullPointer();
            }

            // Sizes of free range left of commit
            UnsignedWord freeLeftSize = commitStart.subtract(freeStart);

            /*
             * Sizes of free range right of commit, it is either trailing alignment smaller than the
             * allocatable block or new free space.
             */
            UnsignedWord freeRightSize = freeStart.add(bestFreeNodeSize).subtract(commitEnd);

            // First try to split the free block bestFreeNode
            // - if the left remainder is large enough, keep it in the allocation list
            if (isLargeBlock(freeLeftSize)) {
                bestFreeNode.setSize(freeLeftSize);
                // - reduce size for block right
                if (freeRightSize.aboveThan(0)) {
                    FreeListNode freeRightNode = newFreeListNode(commitEnd, freeRightSize);
                    // The new right node copies the old node's committed range;
                    // updateCommittedRange clips it to the right part.
                    updateCommittedRange(freeRightNode, bestFreeNode.getCommittedStart(), bestFreeNode.getCommittedEnd());
                    // - try to link right range as next unused node after unused left
                    if (bestFreeNode.getUnusedNext().isNonNull()) {
                        freeRightNode.setUnusedNext(bestFreeNode.getUnusedNext());
                        bestFreeNode.getUnusedNext().setUnusedPrevious(freeRightNode);
                        // freeRightNode.setUnusedPrevious(bestFreeNode) follows below
                    }
                    bestFreeNode.setUnusedNext(freeRightNode);
                    freeRightNode.setUnusedPrevious(bestFreeNode);
                    unusedCount++;

                    // - split right larger range for allocation reuse if applicable
                    if (isLargeBlock(freeRightSize)) {
                        // The right part follows the left in address order, so linking it straight
                        // after the node keeps the allocation list sorted.
                        freeRightNode.setAllocNext(bestFreeNode.getAllocNext());
                        bestFreeNode.setAllocNext(freeRightNode);
                        allocCount++;
                    }
                }
                // Flush last, after the right node has read the old committed range, so the
                // clipping there still sees the full range.
                flushCommittedRange(bestFreeNode);
            } else if (isLargeBlock(freeRightSize)) {
                // - reduce size for block left, try right split
                bestFreeNode.setStart(commitEnd);
                bestFreeNode.setSize(freeRightSize);
                if (freeLeftSize.aboveThan(0)) {
                    FreeListNode freeLeftNode = newFreeListNode(freeStart, freeLeftSize);
                    // Same copy-then-clip of the committed range as on the right split; it must
                    // run before bestFreeNode is flushed.
                    updateCommittedRange(freeLeftNode, bestFreeNode.getCommittedStart(), bestFreeNode.getCommittedEnd());

                    // - link into unused list before bestFreeNode even if left is below threshold
                    freeLeftNode.setUnusedPrevious(bestFreeNode.getUnusedPrevious());
                    freeLeftNode.setUnusedNext(bestFreeNode);
                    // The left part lies before bestFreeNode, so it takes over the unused head
                    // when bestFreeNode was first.
                    if (bestFreeNode == unusedHead) {
                        unusedHead = freeLeftNode;
                    } else {
                        bestFreeNode.getUnusedPrevious().setUnusedNext(freeLeftNode);
                    }
                    bestFreeNode.setUnusedPrevious(freeLeftNode);
                    unusedCount++;
                }
                flushCommittedRange(bestFreeNode);
            } else {
                // Neither remainder is large enough: take the node out of the allocation list
                if (bestFreeNode == allocHead) {
                    allocHead = bestFreeNode.getAllocNext();
                } else {
                    bestFreePrevious.setAllocNext(bestFreeNode.getAllocNext());
                }
                allocCount--;
                // Cleared so a node later reinserted by free() does not carry a stale link.
                bestFreeNode.setAllocNext(WordFactory.nullPointer());

                // - both remainders stay unused
                if (freeLeftSize.aboveThan(0) && freeRightSize.aboveThan(0)) {
                    bestFreeNode.setSize(freeLeftSize);

                    FreeListNode freeRightNode = newFreeListNode(commitEnd, freeRightSize);
                    updateCommittedRange(freeRightNode, bestFreeNode.getCommittedStart(), bestFreeNode.getCommittedEnd());
                    /*
                     * Both nodes are out of allocation reuse, as both remainders are too small
                     */
                    flushCommittedRange(bestFreeNode);

                    // - link to unused node behind bestFreeNode after left
                    freeRightNode.setUnusedPrevious(bestFreeNode);
                    if (bestFreeNode.getUnusedNext().isNonNull()) {
                        freeRightNode.setUnusedNext(bestFreeNode.getUnusedNext());
                        bestFreeNode.getUnusedNext().setUnusedPrevious(freeRightNode);
                    }
                    bestFreeNode.setUnusedNext(freeRightNode);
                    unusedCount++;
                } else if (freeLeftSize.aboveThan(0)) {
                    // Only left
                    bestFreeNode.setSize(freeLeftSize);
                    flushCommittedRange(bestFreeNode);
                    // No modification to unused pointer or count
                } else if (freeRightSize.aboveThan(0)) {
                    // Only right
                    bestFreeNode.setStart(commitEnd);
                    bestFreeNode.setSize(freeRightSize);
                    flushCommittedRange(bestFreeNode);
                    // No modification to unused pointer or count
                } else {
                    // Take unused node out of the unused list
                    if (bestFreeNode.getUnusedNext().isNonNull()) {
                        bestFreeNode.getUnusedNext().setUnusedPrevious(bestFreeNode.getUnusedPrevious());
                    }
                    if (bestFreeNode == unusedHead) {
                        unusedHead = bestFreeNode.getUnusedNext();
                    } else {
                        bestFreeNode.getUnusedPrevious().setUnusedNext(bestFreeNode.getUnusedNext());
                    }
                    unusedCount--;

                    // - none, free bestFreeNode
                    freeFreeListNode(bestFreeNode);
                }
            }

        } finally {
            lock.unlockNoTransitionUnspecifiedOwner();
        }

        // Statistics are recorded outside the lock and count committed bytes, including alignment
        // padding, not the requested size.
        statistics.recordAlloc(commitSize);
        return allocStart;
    }

    @Override
    @Uninterruptible(reason = "Entering a safepoint in this code can deadlock garbage collection.")
    public boolean free(PointerBase start, UnsignedWord nbytes, UnsignedWord alignment, boolean executable) {
        // The caller's alignment and executable flag are not used; the range is found by address
        // alone.
        UnsignedWord inputSize = nbytes;
        UnsignedWord uncommitSize;

        lock.lockNoTransition();

        try {
            // List cursors, previous to current, current to next.
            FreeListNode cursorPrevious = WordFactory.nullPointer();
            FreeListNode cursorCurrent = allocHead;
            FreeListNode cursorNext;
            // Cursor for insertion, last unused cursor before input
            FreeListNode cursorInsertAfter;

            UnsignedWord alignmentGranularity = getGranularity();

            // Uncommit start at an aligned chunk beginning
            Pointer uncommitStart = PointerUtils.roundDown((Pointer) start, alignmentGranularity);
            // Find the prior alloc list cursor and the current alloc cursor
            while (cursorCurrent.isNonNull() && cursorCurrent.getStart().belowThan(uncommitStart)) {
                cursorPrevious = cursorCurrent;
                cursorCurrent = cursorCurrent.getAllocNext();
            }
            // Find the post unused cursor, starting after the cursor for insertion before
            cursorInsertAfter = cursorPrevious;
            // Because the allocation list is a sorted subsequence of the unused list, the unused
            // search can start at cursorPrevious instead of the head.
            cursorNext = cursorInsertAfter.isNull() ? unusedHead : cursorInsertAfter.getUnusedNext();
            while (cursorNext.isNonNull() && cursorNext.getStart().belowThan(uncommitStart)) {
                cursorInsertAfter = cursorNext;
                cursorNext = cursorNext.getUnusedNext();
            }

            /*
             * The freed range is adjusted to be a multiple of granularity.
             */
            Pointer uncommitEnd = PointerUtils.roundUp(uncommitStart.add(inputSize), alignmentGranularity);
            uncommitSize = uncommitEnd.subtract(uncommitStart);
            assert cursorInsertAfter.isNull() || uncommitStart.aboveOrEqual(getNodeEnd(cursorInsertAfter));
            // The freed range must not overlap any free range; freeing the same range twice breaks
            // this.
            assert cursorNext.isNull() || uncommitStart.add(uncommitSize).belowOrEqual(cursorNext.getStart());

            FreeListNode cursorInsertedOrModified;

            // Adjacent ranges are always merged, so the unused list never holds two touching
            // nodes; verifyLists checks this.
            if (cursorInsertAfter.isNonNull() && getNodeEnd(cursorInsertAfter).equal(uncommitStart)) {
                // Coalesce with range left of uncommitted area
                cursorInsertAfter.setSize(cursorInsertAfter.getSize().add(uncommitSize));
                cursorInsertedOrModified = cursorInsertAfter;

                if (cursorNext.isNonNull() && uncommitEnd.equal(cursorNext.getStart())) {
                    // Coalesce with range right of uncommitted area

                    cursorInsertAfter.setSize(cursorInsertAfter.getSize().add(cursorNext.getSize()));
                    // The merged right node's committed range joins the left node's stored range,
                    // growing it to the hull of both.
                    updateCommittedRange(cursorInsertAfter, cursorNext.getCommittedStart(), cursorNext.getCommittedEnd());
                    if (cursorNext.getUnusedNext().isNonNull()) {
                        cursorNext.getUnusedNext().setUnusedPrevious(cursorInsertAfter);
                    }
                    cursorInsertAfter.setUnusedNext(cursorNext.getUnusedNext());
                    // The right neighbour being freed may also be in the allocation list; it is
                    // then exactly cursorCurrent and must be unlinked before its memory is freed.
                    if (cursorCurrent == cursorNext) {
                        // Also need to remove node from the alloc list
                        if (cursorCurrent == allocHead) {
                            allocHead = cursorCurrent.getAllocNext();
                        } else {
                            cursorPrevious.setAllocNext(cursorCurrent.getAllocNext());
                        }
                        // Moves cursorCurrent past the removed node so the reinsertion below does
                        // not link to freed memory.
                        cursorCurrent = cursorCurrent.getAllocNext();
                        allocCount--;
                    }
                    unusedCount--;
                    freeFreeListNode(cursorNext);
                    cursorNext = WordFactory.nullPointer();
                }
            } else if (cursorNext.isNonNull() && uncommitEnd.equal(cursorNext.getStart())) {
                // Coalesce with range right of uncommitted area

                cursorNext.setStart(uncommitStart);
                cursorNext.setSize(cursorNext.getSize().add(uncommitSize));
                cursorInsertedOrModified = cursorNext;
            } else {
                // Create and link node per uncommited area

                FreeListNode uncommittedNode = newFreeListNode(uncommitStart, uncommitSize);
                uncommittedNode.setUnusedPrevious(cursorInsertAfter);
                uncommittedNode.setUnusedNext(cursorNext);
                // Also true when the unused list is empty and both cursors are null; the new node
                // then becomes the only node.
                if (cursorNext == unusedHead) {
                    unusedHead = uncommittedNode;
                } else {
                    cursorInsertAfter.setUnusedNext(uncommittedNode);
                }
                if (cursorNext.isNonNull()) {
                    cursorNext.setUnusedPrevious(uncommittedNode);
                }
                unusedCount++;
                cursorInsertedOrModified = uncommittedNode;
            }

            // Adjust available committed range
            updateCommittedRange(cursorInsertedOrModified, uncommitStart, uncommitEnd);

            // A node reached by merging left is cursorPrevious and one reached by merging right is
            // cursorCurrent; those may already be in the allocation list, so only other nodes are
            // inserted, which prevents duplicates.
            if (isLargeBlock(cursorInsertedOrModified.getSize()) && cursorInsertedOrModified != cursorPrevious && cursorInsertedOrModified != cursorCurrent) {
                // Node isn't the same node as previous or current, so it gets inserted
                cursorInsertedOrModified.setAllocNext(cursorCurrent);
                // Inserted between cursorPrevious and cursorCurrent, keeping the allocation list
                // sorted by start address.
                if (cursorCurrent == allocHead) {
                    allocHead = cursorInsertedOrModified;
                } else {
                    cursorPrevious.setAllocNext(cursorInsertedOrModified);
                }
                allocCount++;
            }
        } finally {
            lock.unlock();
        }
        // Always returns true; the range stays committed until afterGarbageCollection uncommits
        // it.
        statistics.recordFree(uncommitSize);

        return true;
    }

    @Override
    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Must not allocate in this code.")
    public void beforeGarbageCollection() {
        assert VMOperation.isInProgressAtSafepoint() : "must only be called by the GC";
        // The GC runs at a safepoint; if a mutator held the lock, taking it here would deadlock.
        lock.assertIsNotLocked("Must not be locked -- is mutator code holding the lock?");

        if (SubstrateGCOptions.VerifyHeap.getValue() || HeapOptions.VerifyHeapBeforeCollection.getValue()) {
            lock.lock();
            try {
                verifyLists();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Uncommits the committed ranges of all nodes in the unused list after each collection.
     */
    @Override
    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Must not allocate in this code.")
    public void afterGarbageCollection(boolean completeCollection) {
        assert VMOperation.isInProgressAtSafepoint() : "must only be called by the GC";
        lock.assertIsNotLocked("Must not be locked");

        lock.lock();

        try {
            // Iterate all currently tracked unused nodes
            FreeListNode cursorNode = unusedHead;
            // Uncommit is deferred to this point so a range freed and quickly reallocated between
            // collections needs no second commit.
            while (cursorNode.isNonNull()) {
                // Uncommit the committed range of the node
                Pointer uncommitStart = cursorNode.getCommittedStart();

                if (uncommitStart.isNonNull()) {
                    assert uncommitStart.aboveOrEqual(cursorNode.getStart()) && cursorNode.getCommittedEnd().belowOrEqual(getNodeEnd(cursorNode));
                    UnsignedWord uncommitSize = cursorNode.getCommittedEnd().subtract(uncommitStart);

                    int result = VirtualMemoryProvider.get().uncommit(uncommitStart, uncommitSize);
                    // Failure to uncommit is fatal; the node's committed range would otherwise no
                    // longer match the real mappings.
                    if (result != 0) {
                        Log.log().string("Uncommitting ").unsigned(uncommitSize).string("B of unused memory at ").hex(uncommitStart).string("failed").newline();
                        VMError.shouldNotReachHere();
                    }

                    // Reset node as nothing is committed anymore
                    cursorNode.setCommittedStart(WordFactory.nullPointer());
                    cursorNode.setCommittedEnd(WordFactory.nullPointer());

                    statistics.recordUncommit(uncommitSize);
                }
                // Iterate by next unused node
                cursorNode = cursorNode.getUnusedNext();
            }

            if (SubstrateGCOptions.VerifyHeap.getValue() || HeapOptions.VerifyHeapAfterCollection.getValue()) {
                verifyLists();
            }
            statistics.logStatistics();
        } finally {
            lock.unlock();
        }
    }

    private void verifyLists() {
        Log trace = HeapOptions.TraceHeapVerification.getValue() ? Log.log() : Log.noopLog();

        trace.string("EnterpriseAddressRangeCommittedMemoryProvider").string(" verification:");
        trace.indent(true);

        // Verify unused list
        trace.string("Unused list containing ").unsigned(unusedCount).string(" blocks: [").indent(true);
        int numberUnusedNodes = 0;
        FreeListNode unusedPrevious = WordFactory.nullPointer();
        FreeListNode cursorFreeNode = unusedHead;
        while (cursorFreeNode.isNonNull()) {
            trace.hex(cursorFreeNode.getStart()).string("..").hex(getNodeEnd(cursorFreeNode)).string(", size: ").hex(cursorFreeNode.getSize());
            if (cursorFreeNode.getCommittedStart().isNonNull()) {
                trace.string(", contains mapping: ").hex(cursorFreeNode.getCommittedStart()).string("..").hex(cursorFreeNode.getCommittedEnd());
            }
            trace.newline();

            // For adjacent detection, keep track of last node
            VMError.guarantee(cursorFreeNode.getUnusedPrevious().equal(unusedPrevious), "Unused list previous-next node linkage must be consistent");
            // Strictly above: touching nodes would mean a missed merge, so adjacency counts as an
            // error just like overlap.
            VMError.guarantee(unusedPrevious.isNull() || cursorFreeNode.getStart().aboveThan(getNodeEnd(unusedPrevious)), "Unused blocks must not overlap");

            numberUnusedNodes++;
            // Iterate by next
            unusedPrevious = cursorFreeNode;
            cursorFreeNode = cursorFreeNode.getUnusedNext();
        }
        trace.indent(false).string("]").newline();
        // Check node count
        VMError.guarantee(numberUnusedNodes == unusedCount, "Number of unused list nodes must match recorded count");

        // Traverse backwards
        int numberUnusedNodesBackwards = 0;
        // The backward walk from the tail checks that the previous links match the next links and
        // end at the head.
        if (unusedPrevious.isNonNull()) {
            FreeListNode cursorBackwardNode = unusedPrevious;
            numberUnusedNodesBackwards++;
            // Iterate by previous
            cursorFreeNode = unusedPrevious.getUnusedPrevious();
            while (cursorFreeNode.isNonNull()) {
                VMError.guarantee(cursorFreeNode.getUnusedNext().equal(cursorBackwardNode), "Unused list previous-next node linkage must be consistent");
                VMError.guarantee(cursorBackwardNode.getStart().aboveThan(getNodeEnd(cursorFreeNode)), "Unused blocks must not overlap");
                numberUnusedNodesBackwards++;

                // Iterate by previous
                cursorBackwardNode = cursorFreeNode;
                cursorFreeNode = cursorFreeNode.getUnusedPrevious();
            }

            VMError.guarantee(cursorBackwardNode == unusedHead, "Unused list reverse iteration must terminate at list head");
        }
        VMError.guarantee(numberUnusedNodes == numberUnusedNodesBackwards, "Number of unused list nodes must be the same for forward and reverse iteration");

        // Verify alloc list
        int numberAllocateableNodes = 0;
        trace.string("Allocation list containing ").unsigned(allocCount).string(" blocks of a size larger or equal to ").unsigned(largeBlockThreshold).string("B: [").indent(true);
        unusedPrevious = WordFactory.nullPointer();
        cursorFreeNode = allocHead;
        while (cursorFreeNode.isNonNull()) {
            trace.hex(cursorFreeNode.getStart()).string("..").hex(getNodeEnd(cursorFreeNode)).string(", size: ").hex(cursorFreeNode.getSize());
            if (cursorFreeNode.getCommittedStart().isNonNull()) {
                trace.string(", contains mapping: ").hex(cursorFreeNode.getCommittedStart()).string("..").hex(cursorFreeNode.getCommittedEnd());
            }
            trace.newline();

            VMError.guarantee(unusedPrevious.isNull() || cursorFreeNode.getStart().aboveThan(getNodeEnd(unusedPrevious)), "Allocatable blocks must not overlap");
            // Block is of allocatable size
            VMError.guarantee(isLargeBlock(cursorFreeNode.getSize()), "Allocatable blocks must satisfy minimum allocatable size");

            numberAllocateableNodes++;
            unusedPrevious = cursorFreeNode;
            // Iterate by next
            cursorFreeNode = cursorFreeNode.getAllocNext();
        }
        trace.indent(false).string("]");

        // The allocation head is an unused node, so the unused head is either the same node or
        // lies fully before it.
        if (allocHead.isNonNull()) {
            // First unused must be before first allocatable
            VMError.guarantee(unusedHead.equal(allocHead) || getNodeEnd(unusedHead).belowOrEqual(allocHead.getStart()),
                            "First unused block must start before first allocatable block, or be allocatable itself");
        }

        // The allocation list is a subset of the unused list, so it can never be longer.
        VMError.guarantee(numberAllocateableNodes <= numberUnusedNodes, "Allocation list must not be longer than unused list");
        VMError.guarantee(numberAllocateableNodes == allocCount, "Number of allocation list nodes must match recorded count");
        trace.indent(false);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    long getAllocListLength() {
        return allocCount;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    long getUnusedListLength() {
        return unusedCount;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected UnsignedWord getReservedSize() {
        return reservedSize;
    }

    private interface MemoryStatistics {
        @Uninterruptible(reason = "Called from uninterruptible code.")
        void recordAlloc(UnsignedWord allocSize);

        @Uninterruptible(reason = "Called from uninterruptible code.")
        void recordFree(UnsignedWord freedSize);

        void recordUncommit(UnsignedWord committedSize);

        void logStatistics();
    }

    private final class VerboseMemoryStatistics implements MemoryStatistics {
        /** Some maximum list length counters for traces. */
        long longestAllocList;
        long longestUnusedList;

        long allocCalls;
        long allocBytes;

        long freeCalls;
        long freeBytes;

        long uncommitCalls;
        long uncommitBytes;

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        void updateLongest() {
            // Longest lengths are sampled only when statistics are recorded, so they are lower
            // bounds of the true maxima.
            longestAllocList = getAllocListLength() > longestAllocList ? getAllocListLength() : longestAllocList;
            longestUnusedList = getUnusedListLength() > longestUnusedList ? getUnusedListLength() : longestUnusedList;
        }

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.")
        public void recordAlloc(UnsignedWord allocSize) {
            allocCalls++;
            allocBytes += allocSize.rawValue();

            updateLongest();
        }

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.")
        public void recordFree(UnsignedWord freedSize) {
            freeCalls++;
            freeBytes += freedSize.rawValue();

            updateLongest();
        }

        @Override
        public void recordUncommit(UnsignedWord committedSize) {
            uncommitCalls++;
            uncommitBytes += committedSize.rawValue();

            updateLongest();
        }

        @Override
        public void logStatistics() {
            // Byte totals are shown in whole KiB, so totals under 1024 bytes print as 0K.
            Log.log().string("EnterpriseAddressRangeCommittedMemoryProvider: ").unsigned(allocCalls).string(" allocs for a total of ").unsigned(allocBytes / 1024).string("K and ").unsigned(freeCalls)
                            .string(" frees for a total of ").unsigned(freeBytes / 1024).string("K and ").unsigned(uncommitCalls).string(" uncommits for a total of ").unsigned(uncommitBytes / 1024)
                            .string("K and ").string("an alloc list length of ").unsigned(getAllocListLength()).string(" (longest was ").unsigned(longestAllocList).string(") and ")
                            .string("an unused list length of ").unsigned(getUnusedListLength()).string(" (longest was ").unsigned(longestUnusedList).string(") ").newline();
        }
    }

    private static final class NoopMemoryStatistics implements MemoryStatistics {
        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.")
        public void recordAlloc(UnsignedWord allocSize) {
        }

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.")
        public void recordFree(UnsignedWord freedSize) {
        }

        @Override
        public void recordUncommit(UnsignedWord committedSize) {
        }

        @Override
        public void logStatistics() {
        }
    }

    /**
     * A node of the unused list, which is doubly linked, and possibly of the allocation list, which
     * is singly linked.
     */
    @RawStructure
    private interface FreeListNode extends PointerBase {

        /** Inclusive start offset (also: first byte) of tracked memory. */
        @RawField
        Pointer getStart();

        @RawField
        void setStart(Pointer start);

        /**
         * Size of tracked range; the exclusive end is {@link FreeListNode#getStart} +
         * {@link FreeListNode#getSize()}.
         */
        @RawField
        UnsignedWord getSize();

        @RawField
        void setSize(UnsignedWord size);

        /**
         * Inclusive start offset (also: first byte) of tracked memory that has been mapped on the
         * address space. May be {@code null}.
         */
        @RawField
        Pointer getCommittedStart();

        @RawField
        void setCommittedStart(Pointer start);

        /**
         * Exclusive end offset of tracked memory that has been mapped on the address space. May be
         * {@code null}.
         */
        @RawField
        Pointer getCommittedEnd();

        @RawField
        void setCommittedEnd(Pointer end);

        /**
         * Reference of next alloc list node, or {@code null} if this node is the last one or not
         * in the allocation list.
         */
        @RawField
        FreeListNode getAllocNext();

        /**
         * Only meaningful while the node is in the allocation list; nodes removed from it have
         * this cleared to null.
         */
        @RawField
        void setAllocNext(FreeListNode allocNext);

        /**
         * Reference of previous doubly-linked node, or {@code null}, meaning that this node is the
         * first to track associated memory.
         */
        @RawField
        FreeListNode getUnusedPrevious();

        @RawField
        void setUnusedPrevious(FreeListNode unusedPrevious);

        /**
         * Reference of next doubly-linked node, or {@code null}, meaning that this node is the last
         * to track associated memory.
         */
        @RawField
        FreeListNode getUnusedNext();

        @RawField
        void setUnusedNext(FreeListNode unusedNext);
    }
}
