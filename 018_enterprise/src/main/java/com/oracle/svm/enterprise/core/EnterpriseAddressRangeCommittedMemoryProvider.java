/*
 * Reserves one contiguous virtual address range per isolate, places the image heap and an optional
 * auxiliary image at its start, and hands out the rest as committed memory. The free part is
 * described by nodes kept in C memory. Every free range is on a doubly linked "unused" list in
 * address order, and the ranges big enough to satisfy an allocation are also on a singly linked
 * "alloc" list in the same order. initialize must run first and builds one node for the whole free
 * part; allocate picks the best-fitting node, commits pages and splits or trims that node, while
 * free rounds the range out to the granularity and merges it with touching nodes. Each node also
 * records which part of it is committed; afterGarbageCollection uncommits those parts, and
 * tearDown frees all nodes and the reservation.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.Isolates;
import com.oracle.svm.core.SubstrateGCOptions;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.NeverInline;
import com.oracle.svm.core.heap.RestrictHeapAccess;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.function.CEntryPointCreateIsolateParameters;
import com.oracle.svm.core.c.function.CEntryPointSetup;
import com.oracle.svm.core.genscavenge.HeapParameters;
import com.oracle.svm.core.graal.snippets.CEntryPointSnippets;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.heap.ReferenceAccess;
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
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageProvider;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageSpace;

import jdk.graal.compiler.api.replacements.Fold;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.ImageSingletons;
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
 * EnterpriseAddressRangeCommittedMemoryProvider reserves one address range upfront and then
 * manages allocations from the obtained address range itself in free lists.
 */
public class EnterpriseAddressRangeCommittedMemoryProvider extends AbstractCommittedMemoryProvider {
    /**
     * Thrown by createNodeChecked when the C allocation of a node fails; the single instance is
     * built ahead of time, so raising it needs no allocation at that point.
     */
    private static final OutOfMemoryError outOfMemoryError = new OutOfMemoryError("Could not allocate node for free list, OS may be out of memory.");

    /**
     * Instances are created only while the image is being built; the free-list state is set up at
     * run time by initialize.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public EnterpriseAddressRangeCommittedMemoryProvider() {
    }

    /** The free-list mutex. */
    private final VMMutex freeListMutex = new VMMutex("freeList");

    /**
     * Head of the alloc list: nodes whose size is at least minAllocationSize, in ascending address
     * order, linked only forward through getAllocNext. Every node on it is also on the unused
     * list.
     */
    private FreeListNode allocListHead;
    /**
     * Number of nodes on the alloc list, kept in step by insertAlloc and removeAlloc and compared
     * against a walk in verifyLists.
     */
    private long allocListCount;

    /**
     * Head of the unused list, which holds every free-list node in ascending address order with
     * gaps between neighbours; tearDown walks it to free every node.
     */
    private FreeListNode unusedListHead;
    /**
     * Number of nodes on the unused list, maintained by insertUnused and removeUnused.
     */
    private long unusedListCount;

    /**
     * Size of the whole reservation starting at the heap base, image heap included;
     * releaseReservation returns this many bytes.
     */
    private UnsignedWord reservedSize;

    /**
     * First address after the mapped images, rounded to the granularity; no node may start below
     * it.
     */
    private Pointer reservedStart;
    /**
     * Size of the first node, from reservedStart to the end of the reservation; setNodeRange
     * asserts that no node reaches past reservedStart plus this size.
     */
    private UnsignedWord initialNodeSize;

    /** Static access to the free-list operations and to checks of the free-list state. */
    public static final class ProviderHooks {
        /**
         * Passes heapBase where initFreeList expects the end of the mapped images, so the single
         * node starts at heapBase; with heapBase equal to start it covers the whole reservation.
         */
        public static void initFreeList(EnterpriseAddressRangeCommittedMemoryProvider provider, Pointer start, UnsignedWord reservedSize, Pointer heapBase) {
            provider.initFreeList(start, reservedSize, heapBase);
        }

        /**
         * Checks the state initFreeList leaves behind: one node on both lists, covering
         * initialNodeSize bytes from reservedStart, with nothing recorded as committed. After
         * allocations this holds again only once everything is freed, merged and uncommitted.
         */
        public static void verifySingleNode(EnterpriseAddressRangeCommittedMemoryProvider provider) {
            VMError.guarantee(provider.unusedListCount == 1, "more than one unused node");
            VMError.guarantee(provider.allocListCount == 1, "more than one alloc node");
            VMError.guarantee(provider.allocListHead == provider.unusedListHead, "different nodes");
            VMError.guarantee(provider.unusedListHead.getStart().equal(provider.reservedStart), "begin is incorrect");
            VMError.guarantee(provider.unusedListHead.getSize().equal(provider.initialNodeSize), "size is incorrect");
            VMError.guarantee(provider.unusedListHead.getCommittedStart().isNull(), "committed start is incorrect");
            VMError.guarantee(provider.unusedListHead.getCommittedEnd().isNull(), "committed end is incorrect");
        }

        /**
         * Checks that both lists are empty and both counts are zero.
         */
        public static void verifyEmpty(EnterpriseAddressRangeCommittedMemoryProvider provider) {
            VMError.guarantee(provider.unusedListCount == 0, "there must not be any nodes left");
            VMError.guarantee(provider.allocListCount == 0, "there must not be any nodes left");
            VMError.guarantee(provider.allocListHead.isNull(), "must be null");
            VMError.guarantee(provider.unusedListHead.isNull(), "must be null");
        }

        /**
         * Allocates without execute permission; returns null when no node fits or the commit
         * fails.
         */
        public static Pointer allocateFrom(EnterpriseAddressRangeCommittedMemoryProvider provider, UnsignedWord bytes, UnsignedWord alignment) {
            return provider.allocate(bytes, alignment, false);
        }

        /**
         * Frees a range obtained from allocateFrom; it is rounded out to the granularity and
         * merged with touching nodes.
         */
        public static void freeTo(EnterpriseAddressRangeCommittedMemoryProvider provider, Pointer start, UnsignedWord size) {
            provider.freeRegion(start, size);
        }

        /**
         * Uncommits the recorded committed parts of all free nodes directly, without a garbage
         * collection.
         */
        public static void uncommitUnused(EnterpriseAddressRangeCommittedMemoryProvider provider) {
            provider.uncommitUnusedMemory();
        }
    }

    /**
     * Reserves the address space, maps the images into it and builds the free list, returning 0 on
     * success; nonzero codes come from the checks here or are passed on from the image providers
     * and initFreeList.
     */
    @Uninterruptible(reason = "Still being initialized.")
    public int initialize(WordPointer heapBasePointer, CEntryPointCreateIsolateParameters parameters) {
        // The reservation defaults to the full space references can address; a nonzero
        // reservedSpaceSize parameter can only shrink it: a request of 1 GB against a 32 GB
        // address space reserves 1 GB, while a request of 64 GB is clipped to 32 GB.
        UnsignedWord reservedSpaceSize = ReferenceAccess.singleton().getAddressSpaceSize();
        CCharPointer auxiliaryImagePath = WordFactory.nullPointer();
        UnsignedWord reservedAuxiliaryImageBytes = WordFactory.zero();
        if (parameters.isNonNull()) {
            if (parameters.version() < 0 || parameters.version() > 3) {
                return 10; // unsupported parameters version
            }
            // The auxiliary image path and its reserved size are read only for version 2 or later;
            // for older versions they stay null and zero.
            if (parameters.version() >= 2) {
                auxiliaryImagePath = parameters.auxiliaryImagePath();
                reservedAuxiliaryImageBytes = parameters.auxiliaryImageReservedSpaceSize();
            }
            if (parameters.version() >= 1 && parameters.reservedSpaceSize().notEqual(0)) {
                reservedSpaceSize = UnsignedUtils.min(parameters.reservedSpaceSize(), ReferenceAccess.singleton().getAddressSpaceSize());
            }
        }
        // A zero here means the parameters asked for no auxiliary-image space, so the debug option
        // supplies the value, which may itself be zero.
        if (reservedAuxiliaryImageBytes.equal(WordFactory.zero())) {
            reservedAuxiliaryImageBytes = DebugOptions.getReservedAuxiliaryImageBytes();
        }

        /* Reserve the address space. */
        UnsignedWord alignment = WordFactory.unsigned(Heap.getHeap().getPreferredAddressSpaceAlignment());
        // The reservation is aligned as the heap prefers; a null result means nothing was
        // reserved, so nothing is released before returning 801.
        Pointer heapBase = reserveAddressSpace(reservedSpaceSize, alignment, parameters);
        if (heapBase.isNull()) {
            return 801;
        }

        Pointer doneMappingHeap;

        // With spawned isolates the image heap is mapped into the reservation and the free list
        // begins after it; otherwise the image heap lies outside and the free list spans the whole
        // reservation.
        if (SubstrateOptions.SpawnIsolates.getValue()) {
            /* Map the image heap into the start of the reserved address space. */
            WordPointer imageHeapEndPointer = StackValue.get(WordPointer.class);
            // The provider writes the heap base into heapBasePointer and the end of the mapped
            // image heap into imageHeapEndPointer.
            int result = ImageHeapProvider.get().initialize(heapBase, reservedSpaceSize, heapBasePointer, imageHeapEndPointer);
            if (result != 0) {
                releaseAddressSpace(heapBase, reservedSpaceSize);
                return result;
            }
            // Publishes the new isolate's heap base, so that the lookup in initProviderFreeList
            // uses the image heap that was just mapped.
            CEntryPointSnippets.setHeapBase(Isolates.getHeapBase(heapBasePointer.read()));

            Pointer mappedEnd = imageHeapEndPointer.read();
            // The auxiliary image starts at the image heap end rounded up to the granularity. With
            // a 4 KB granularity and an image heap ending 0x1234567 bytes past heapBase, it starts
            // at heapBase plus 0x1235000, and remainingReservedSize is reservedSpaceSize minus
            // 0x1235000.
            Pointer auxiliaryImageStart = PointerUtils.roundUp(imageHeapEndPointer.read(), getGranularity());
            UnsignedWord remainingReservedSize = reservedSpaceSize.subtract(auxiliaryImageStart.subtract(heapBase));

            // An explicit auxiliary reservation must fit in what is left and then caps the space
            // given to the auxiliary image provider; without one the provider may use everything
            // left.
            if (reservedAuxiliaryImageBytes.aboveThan(0)) {
                if (reservedAuxiliaryImageBytes.aboveThan(remainingReservedSize)) {
                    releaseAddressSpace(heapBase, reservedSpaceSize);
                    return 17; // not enough space left for the auxiliary image
                }
                remainingReservedSize = reservedAuxiliaryImageBytes;
            }

            // Without a path no auxiliary image is mapped, and mappedEnd stays at the image heap
            // end.
            if (auxiliaryImagePath.isNonNull()) {
                WordPointer auxiliaryImageStartPointer = StackValue.get(WordPointer.class);
                WordPointer auxiliaryImageEndPointer = StackValue.get(WordPointer.class);
                int auxiliaryImageResult = AuxiliaryImageProvider.get().initialize(auxiliaryImageStart, remainingReservedSize, auxiliaryImagePath, auxiliaryImageStartPointer,
                                auxiliaryImageEndPointer);
                if (auxiliaryImageResult != 0) {
                    releaseAddressSpace(heapBase, reservedSpaceSize);
                    return auxiliaryImageResult;
                }
                mappedEnd = auxiliaryImageEndPointer.read();
            }

            // When space was reserved for an auxiliary image, the whole reserved span is kept out
            // of the free list even if the mapped image ends earlier; this overrides the end set
            // just above.
            if (reservedAuxiliaryImageBytes.aboveThan(0)) {
                AuxiliaryImageSpace.initialize(auxiliaryImageStart, reservedAuxiliaryImageBytes);
                mappedEnd = auxiliaryImageStart.add(reservedAuxiliaryImageBytes);
            }
            /* The end of the mapped images needs to be rounded up so that it is aligned. */
            doneMappingHeap = PointerUtils.roundUp(mappedEnd, getGranularity());
        } else { // single isolate, single heap base: protect image heap before it gets used
            // Single-isolate mode: the image heap is not in this reservation, so it is protected
            // here, the sentinel takes the place of a real heap base, and the free list starts at
            // the reservation start.
            int status = protectSingleIsolateImageHeap();
            if (status != 0) {
                return status;
            }
            heapBasePointer.write(CEntryPointSetup.SINGLE_ISOLATE_SENTINEL);
            doneMappingHeap = heapBase;
        }

        // Builds the single initial node; if that fails the reservation is released and
        // initFreeList's status is returned.
        int status = initProviderFreeList(heapBase, reservedSpaceSize, doneMappingHeap);
        if (status != 0) {
            releaseAddressSpace(heapBase, reservedSpaceSize);
        }
        return status;
    }

    /**
     * Looks up the provider again in its own frame, after the heap base has been set, and returns
     * initFreeList's status unchanged.
     */
    @NeverInline("Ensure a newly looked up value of EnterpriseAddressRangeCommittedMemoryProvider is used now that the image heap is initialized")
    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static int initProviderFreeList(Pointer start, UnsignedWord reservedSize, Pointer doneMappingHeap) {
        EnterpriseAddressRangeCommittedMemoryProvider instance = (EnterpriseAddressRangeCommittedMemoryProvider) CommittedMemoryProvider.get();
        return instance.initFreeList(start, reservedSize, doneMappingHeap);
    }

    /**
     * Creates a single free-list node for the reserved space after the mapped heap.
     *
     * @return 0 on success or 3 if the node could not be allocated
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private int initFreeList(Pointer start, UnsignedWord reservedSize, Pointer doneMappingHeap) {
        // reservedStart and initialNodeSize are assigned before createNode because setNodeRange
        // asserts against them. With start 0x100000000, reservedSize 0x80000000 and
        // doneMappingHeap at start plus 0x2000000, initialNodeSize is 0x7E000000.
        this.reservedSize = reservedSize;
        reservedStart = doneMappingHeap;
        initialNodeSize = start.add(reservedSize).subtract(doneMappingHeap);

        // calloc leaves the committed range null, so the whole free area starts out uncommitted; a
        // failed node allocation is reported as 3.
        FreeListNode heapNode = createNode(doneMappingHeap, initialNodeSize);
        if (heapNode.isNull()) {
            return 3;
        }
        // The one node heads both lists; it goes on the alloc list without a size check.
        unusedListHead = heapNode;
        unusedListCount = 1;
        allocListHead = heapNode;
        allocListCount = 1;
        return 0;
    }

    /** Reserve the maximal amount of space for the combined image heap and free list. */
    @Uninterruptible(reason = "Still being initialized.")
    protected Pointer reserveAddressSpace(UnsignedWord reservedSize, UnsignedWord granularity, CEntryPointCreateIsolateParameters parameters) {
        // Returns the start of reservedSize bytes aligned to granularity, or null, which
        // initialize reports as status 801.
        return VirtualMemoryProvider.get().reserve(reservedSize, granularity);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.")
    protected void releaseAddressSpace(Pointer start, UnsignedWord reservedSize) {
        // initialize calls this on failures that follow a successful reservation, releasing the
        // full range.
        VirtualMemoryProvider.get().free(start, reservedSize);
    }

    /**
     * For paths that cannot report failure through a return value: a failed node allocation
     * becomes the preallocated OutOfMemoryError.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private FreeListNode createNodeChecked(Pointer start, UnsignedWord size) {
        FreeListNode node = createNode(start, size);
        if (node.isNull()) {
            throw outOfMemoryError;
        }
        return node;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.")
    private FreeListNode createNode(Pointer start, UnsignedWord size) {
        // The node lives in C memory zeroed by calloc, so both list links and the committed range
        // start null, as insertUnused and insertAlloc assert; on failure null is returned and no
        // range is set.
        FreeListNode node = (FreeListNode) ImageSingletons.lookup(UnmanagedMemorySupport.class).calloc(SizeOf.unsigned(FreeListNode.class));
        if (node.isNonNull()) {
            setNodeRange(node, start, size);
        }
        return node;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static void freeNode(FreeListNode node) {
        // Callers unlink the node from the lists first, except tearDown, which frees every node in
        // one walk.
        ImageSingletons.lookup(UnmanagedMemorySupport.class).free(node);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static boolean isAllocatableSize(UnsignedWord size) {
        // Nodes below the minimum stay only on the unused list; they are still merged on free and
        // uncommitted after a collection.
        return size.aboveOrEqual(minAllocationSize());
    }

    /** The smallest size that we can possibly satisfy in an allocation. */
    @Fold
    static UnsignedWord minAllocationSize() {
        // Folded to a constant at image build time: the smaller of the aligned chunk size and the
        // minimum unaligned chunk size.
        UnsignedWord alignedChunkSize = HeapParameters.getAlignedHeapChunkSize();
        UnsignedWord unalignedChunkSize = HeapParameters.getMinUnalignedChunkSize();
        return UnsignedUtils.min(alignedChunkSize, unalignedChunkSize);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private void setNodeRange(FreeListNode node, Pointer start, UnsignedWord size) {
        // Every node range must be granularity-aligned and lie within the free area of
        // initialNodeSize bytes from reservedStart.
        assert UnsignedUtils.isAMultiple(start, getGranularity());
        assert UnsignedUtils.isAMultiple(size, getGranularity());
        assert start.aboveOrEqual(reservedStart);
        assert size.belowOrEqual(initialNodeSize);
        assert start.add(size).belowOrEqual(reservedStart.add(initialNodeSize));
        node.setStart(start);
        node.setSize(size);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static Pointer getNodeEnd(FreeListNode node) {
        // Exclusive end of the node's range.
        return node.getStart().add(node.getSize());
    }

    @Uninterruptible(reason = "Called from uninterruptible code.")
    private void addCommittedRange(FreeListNode addTo, Pointer committedStart, Pointer committedEnd) {
        // A committed range is either fully recorded or fully null; the same holds for the added
        // range, and null means there is nothing to add.
        assert addTo.getCommittedStart().isNull() == addTo.getCommittedEnd().isNull();
        assert committedStart.isNull() == committedEnd.isNull();

        if (committedStart.isNull()) {
            return; // nothing to do
        }

        assert committedStart.aboveOrEqual(reservedStart);
        assert committedStart.belowThan(committedEnd);
        assert PointerUtils.isAMultiple(committedStart, getGranularity());
        assert PointerUtils.isAMultiple(committedEnd, getGranularity());
        assert committedEnd.subtract(committedStart).belowOrEqual(initialNodeSize);

        // Only the part overlapping the node counts: adding 0x4000..0x9000 to a node spanning
        // 0x6000..0xA000 clips to 0x6000..0x9000.
        Pointer end = getNodeEnd(addTo);
        if (committedStart.aboveOrEqual(end) || committedEnd.belowOrEqual(addTo.getStart())) {
            // The two ranges do not overlap, so this is a no-op.
            return;
        }

        Pointer actualStart = PointerUtils.max(committedStart, addTo.getStart());
        Pointer actualEnd = PointerUtils.min(committedEnd, end);

        // The node keeps one interval, widened to cover both old and new parts, so it can span
        // gaps never committed: a recorded 0x1000..0x2000 widened by 0x5000..0x6000 becomes
        // 0x1000..0x6000, and uncommitting then covers the gap as well.
        if (addTo.getCommittedStart().isNull() || actualStart.belowThan(addTo.getCommittedStart())) {
            addTo.setCommittedStart(actualStart);
        }
        if (addTo.getCommittedEnd().isNull() || actualEnd.aboveThan(addTo.getCommittedEnd())) {
            addTo.setCommittedEnd(actualEnd);
        }
    }

    /** Clips the committed range of a node to the node's current start and end. */
    @Uninterruptible(reason = "Called from uninterruptible code.")
    private void resetCommittedRange(FreeListNode node) {
        // Clearing the range first and re-adding the old interval clips it to the node's new
        // bounds; if the old interval lies wholly outside them, the node ends up with nothing
        // committed.
        Pointer previousCommittedStart = node.getCommittedStart();
        Pointer previousCommittedEnd = node.getCommittedEnd();
        if (previousCommittedStart.isNonNull()) {
            node.setCommittedStart(WordFactory.nullPointer());
            node.setCommittedEnd(WordFactory.nullPointer());
            addCommittedRange(node, previousCommittedStart, previousCommittedEnd);
        }
    }

    @Uninterruptible(reason = "Tear-down in progress.")
    public int tearDown() {
        // The reservation is released starting from the current isolate's heap base.
        PointerBase heap = Isolates.getHeapBase(CurrentIsolate.getIsolate());

        /*
         * Release all the unused nodes. We rely on the fact that unusedList contains all allocated
         * FreeListNode objects to avoid any memory leaks.
         */
        FreeListNode node = unusedListHead;
        // Every node is on the unused list, so this walk frees all of them; next is read before
        // the node's memory is freed.
        while (node.isNonNull()) {
            FreeListNode next = node.getUnusedNext();
            freeNode(node);
            node = next;
        }
        return releaseReservation(heap);
    }

    /** Return the reservation to the operating system. */
    @Uninterruptible(reason = "Tear-down in progress.")
    protected int releaseReservation(PointerBase heap) {
        // 19 reports that VirtualMemoryProvider could not release the reservation.
        if (VirtualMemoryProvider.get().free(heap, reservedSize) != 0) {
            return 19;
        }
        return 0;
    }

    /**
     * Best fit: takes the smallest alloc-list node that holds size bytes after aligning its start,
     * commits the granularity-aligned span around the request and returns the aligned address, or
     * null if no node fits or the commit fails. Leftover space before or after the block stays in
     * the lists.
     */
    @Override
    @Uninterruptible(reason = "Entering a safepoint in this code can deadlock garbage collection.")
    public Pointer allocate(UnsignedWord size, UnsignedWord alignment, boolean executable) {
        assert size.aboveThan(0);
        assert alignment.aboveThan(0);

        // Held for the whole search and update and released in finally on every exit, including
        // both null returns and an OutOfMemoryError thrown while creating a node.
        freeListMutex.lockNoTransitionUnspecifiedOwner();
        try {
            // The current last node in the allocatable list that was tested for a fit.
            FreeListNode prevNode = WordFactory.nullPointer();
            // The node before nodeToAllocate in the allocatable list
            FreeListNode prevNodeToAllocate = WordFactory.nullPointer();
            // Starting at the largest word lets the first fitting node win; later nodes replace it
            // only if strictly smaller, so among equal sizes the lowest address is kept.
            UnsignedWord sizeOfNodeToAllocate = UnsignedUtils.MAX_VALUE;
            FreeListNode nodeToAllocate = WordFactory.nullPointer();
            FreeListNode node = allocListHead;
            while (node.isNonNull()) {
                UnsignedWord nodeSize = node.getSize();
                // A node fits only if room remains after the padding needed to align its start: a
                // 16 MB node at 0x300000 asked for 1 MB at 4 MB alignment needs 1 MB of padding,
                // and 15 MB remain, so it fits.
                if (nodeSize.aboveOrEqual(size) && nodeSize.belowThan(sizeOfNodeToAllocate)) {
                    Pointer rawStart = node.getStart();
                    Pointer alignedStart = PointerUtils.roundUp(rawStart, alignment);
                    UnsignedWord alignmentPadding = alignedStart.subtract(rawStart);

                    /*
                     * Found a smaller node than the best fit so far; it must also have room for
                     * the alignment padding.
                     */
                    if (nodeSize.subtract(size).aboveOrEqual(alignmentPadding)) {
                        /* Remember node that we found but keep searching for the best fit. */
                        nodeToAllocate = node;
                        prevNodeToAllocate = prevNode;
                        sizeOfNodeToAllocate = nodeSize;
                        // An exact size match is only accepted when no padding is needed, and no
                        // smaller node could fit, so the search stops.
                        if (nodeSize.equal(size)) {
                            /* Perfect fit, no need to keep searching. */
                            break;
                        }
                    }
                }

                prevNode = node;
                node = node.getAllocNext();
            }

            // No node fits; nothing in the lists has changed.
            if (nodeToAllocate.isNull()) {
                return WordFactory.nullPointer();
            }

            UnsignedWord granularity = getGranularity();
            Pointer oldHeapTop = nodeToAllocate.getStart();
            assert PointerUtils.isAMultiple(oldHeapTop, granularity);
            assert UnsignedUtils.isAMultiple(sizeOfNodeToAllocate, granularity);
            // The commit begins at the aligned start rounded down to the granularity and ends at
            // the request end rounded up. With granularity 0x1000, node start 0x300000, alignment
            // 0x400000 and size 0x100000: aligned start 0x400000, newHeapTop 0x400000, newHeapEnd
            // 0x500000, alignedSize 0x100000.
            Pointer alignedNewHeapTop = PointerUtils.roundUp(oldHeapTop, alignment);
            Pointer newHeapTop = PointerUtils.roundDown(alignedNewHeapTop, granularity);
            Pointer newHeapEnd = PointerUtils.roundUp(alignedNewHeapTop.add(size), granularity);
            UnsignedWord alignedSize = newHeapEnd.subtract(newHeapTop);
            assert newHeapTop.aboveOrEqual(oldHeapTop);
            assert newHeapEnd.belowOrEqual(oldHeapTop.add(sizeOfNodeToAllocate));

            /* Commit the memory from newHeapTop to newHeapEnd: read and write, plus execute if requested. */
            Pointer result = VirtualMemoryProvider.get().commit(newHeapTop, alignedSize, 3 | (executable ? 4 : 0));
            // On a failed commit no node has been changed yet, so the lists stay as they were.
            if (result.isNull()) { // commit failed: nothing left to do
                return WordFactory.nullPointer();
            }
            // Continuing the example with a node of 0x1000000 bytes: beforeSize is 0x100000 and
            // afterSize is 0xE00000.
            UnsignedWord beforeSize = newHeapTop.subtract(oldHeapTop);
            UnsignedWord afterSize = oldHeapTop.add(sizeOfNodeToAllocate).subtract(newHeapEnd);

            // true: the allocation uses up the whole node
            boolean removeFromAllocList = false;
            // Both sides left over: whether the front piece keeps the node or becomes its own
            // unused-only node depends on whether it reaches minAllocationSize.
            if (beforeSize.aboveThan(0) && afterSize.aboveThan(0)) {
                if (isAllocatableSize(beforeSize)) {
                    // the part after gets a new node, the node keeps the part before
                    splitAt(nodeToAllocate, newHeapEnd, afterSize);
                    trimNode(nodeToAllocate, nodeToAllocate.getStart(), beforeSize);
                } else {
                    /* The part before is too small to allocate from: it gets a new unused-only node. */
                    splitFront(nodeToAllocate, beforeSize);
                    trimNode(nodeToAllocate, newHeapEnd, afterSize);
                }
            } else if (afterSize.aboveThan(0)) {
                // Only space after the block remains: the node's start moves to newHeapEnd.
                trimNode(nodeToAllocate, newHeapEnd, afterSize);
            } else if (beforeSize.aboveThan(0)) {
                // Only space before the block remains: the node now ends where the commit begins.
                trimNode(nodeToAllocate, nodeToAllocate.getStart(), beforeSize);
            } else { // nothing is left before or after the allocation
                removeFromAllocList = true;
            }

            // A node that was used up, or whose remainder is below the minimum, leaves the alloc
            // list; prevNodeToAllocate is still its alloc predecessor, since all inserts went
            // after it.
            if (removeFromAllocList || !isAllocatableSize(nodeToAllocate.getSize())) {
                removeAlloc(nodeToAllocate, prevNodeToAllocate);
            }

            if (removeFromAllocList) {
                // A used-up node leaves the unused list too and its C memory is freed.
                removeUnused(nodeToAllocate);
                freeNode(nodeToAllocate);
                nodeToAllocate = WordFactory.nullPointer();
            }

            // The caller gets the aligned address, not newHeapTop; freeRegion rounds the freed
            // range back out to the same granularity span.
            return alignedNewHeapTop;
        } finally {
            freeListMutex.unlockNoTransitionUnspecifiedOwner();
        }
    }

    /** Split off the first frontSize bytes of the node into a new node in the unused list. */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private void splitFront(FreeListNode node, UnsignedWord frontSize) {
        // The new node starts where node still starts and takes the clipped committed range;
        // inserting after node's unused predecessor places it right before node. It is never added
        // to the alloc list.
        FreeListNode newNode = createNodeChecked(node.getStart(), frontSize);
        addCommittedRange(newNode, node.getCommittedStart(), node.getCommittedEnd());
        insertUnused(newNode, node.getUnusedPrevious());
        assert !isAllocatableSize(frontSize);
    }

    /** Create a node at the given start and size, add the committed range, and insert it. */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private void splitAt(FreeListNode node, Pointer newStart, UnsignedWord newSize) {
        // The new node gets the part of node's committed range it overlaps, goes right after node
        // on the unused list, and also on the alloc list if large enough.
        FreeListNode newNode = createNodeChecked(newStart, newSize);
        addCommittedRange(newNode, node.getCommittedStart(), node.getCommittedEnd());
        insertUnused(newNode, node);
        if (isAllocatableSize(newSize)) {
            insertAlloc(newNode, node);
        }
    }

    /**
     * Inserts the given newNode into the unused list of free-list nodes after the given prev node.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private void insertUnused(FreeListNode newNode, FreeListNode prev) {
        // newNode must be unlinked, as createNode leaves it; a null prev inserts at the head, and
        // the successor's back link is set only when a successor exists.
        assert newNode.isNonNull();
        assert newNode.getUnusedNext().isNull();
        assert newNode.getUnusedPrevious().isNull();

        FreeListNode next;
        if (prev.isNull()) {
            /* Insert at head. */
            next = unusedListHead;
            unusedListHead = newNode;
        } else {
            /* Insert at any of the other positions. */
            next = prev.getUnusedNext();
            prev.setUnusedNext(newNode);
            newNode.setUnusedPrevious(prev);
        }
        if (next.isNonNull()) {
            /* Link with the successor. */
            next.setUnusedPrevious(newNode);
            newNode.setUnusedNext(next);
        }
        ++unusedListCount;
    }

    /** Removes the given node from the unused list. */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private void removeUnused(FreeListNode node) {
        assert node.isNonNull();
        // The head case updates unusedListHead instead of a predecessor. The removed node's own
        // links are left as they are; both callers free it right after.
        FreeListNode next = node.getUnusedNext();
        FreeListNode prev = node.getUnusedPrevious();
        if (next.isNonNull()) {
            next.setUnusedPrevious(prev);
        }
        if (node == unusedListHead) {
            unusedListHead = next;
        } else {
            prev.setUnusedNext(next);
        }
        --unusedListCount;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private void insertAlloc(FreeListNode newNode, FreeListNode prev) {
        // A null prev inserts at the head, otherwise right after prev; callers pass the alloc
        // predecessor by address, so the list stays sorted.
        assert newNode.isNonNull();
        assert newNode.getAllocNext().isNull();
        if (prev.isNull()) {
            newNode.setAllocNext(allocListHead);
            allocListHead = newNode;
        } else {
            newNode.setAllocNext(prev.getAllocNext());
            prev.setAllocNext(newNode);
        }
        ++allocListCount;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private void removeAlloc(FreeListNode node, FreeListNode prev) {
        // With no back links the caller supplies the alloc predecessor, which is null exactly when
        // node is the head. The node's next link is cleared so insertAlloc can take it again.
        assert node.isNonNull();
        if (node == allocListHead) {
            assert prev.isNull();
            allocListHead = node.getAllocNext();
        } else {
            prev.setAllocNext(node.getAllocNext());
        }
        node.setAllocNext(WordFactory.nullPointer());
        --allocListCount;
    }

    @Override
    @Uninterruptible(reason = "Entering a safepoint in this code can deadlock garbage collection.")
    public boolean free(PointerBase start, UnsignedWord size, UnsignedWord alignment, boolean executable) {
        // Delegates to freeRegion and reports success; the committed span is recovered by rounding
        // start and size to the granularity.
        freeRegion(start, size);
        return true;
    }

    /**
     * Makes a virtual memory range available for allocations again.
     */
    @Uninterruptible(reason = "Entering a safepoint in this code can deadlock garbage collection.")
    private void freeRegion(PointerBase startPtr, UnsignedWord size) {
        assert startPtr.isNonNull();
        assert size.aboveThan(0);

        freeListMutex.lockNoTransition();
        try {
            Pointer start = (Pointer) startPtr;
            UnsignedWord granularity = getGranularity();
            // The freed span is widened to whole granules: the start is rounded down here and the
            // end rounded up below.
            Pointer newStart = PointerUtils.roundDown(start, granularity);

            /* Find the allocatable nodes before and after the freed range. */
            FreeListNode prevAllocatable = WordFactory.nullPointer();
            // Finds the first alloc node starting at or after newStart and the last alloc node
            // before it.
            FreeListNode allocatable = allocListHead;
            while (allocatable.isNonNull() && allocatable.getStart().belowThan(newStart)) {
                prevAllocatable = allocatable;
                allocatable = allocatable.getAllocNext();
            }

            /* Find preceding and succeeding nodes that may be unallocatable. */
            FreeListNode prevUnused = prevAllocatable;
            FreeListNode nextUnused;
            // The unused walk starts at prevAllocatable instead of the head, since every alloc
            // node is on the unused list in the same order; only unallocatable nodes in between
            // are stepped over.
            if (prevUnused.isNull()) {
                nextUnused = unusedListHead;
            } else {
                nextUnused = prevUnused.getUnusedNext();
            }
            // prevUnused ends as the last free node starting before newStart, nextUnused as the
            // first starting at or after it.
            while (nextUnused.isNonNull() && nextUnused.getStart().belowThan(newStart)) {
                prevUnused = nextUnused;
                nextUnused = nextUnused.getUnusedNext();
            }

            // Start 0x10100800 and size 0x800 with granularity 0x1000 give newStart 0x10100000,
            // newEnd 0x10101000 and actualSize 0x1000.
            Pointer newEnd = PointerUtils.roundUp(start.add(size), granularity);
            UnsignedWord actualSize = newEnd.subtract(newStart);
            assert actualSize.aboveOrEqual(size);
            // The freed span must not overlap any free node; a range freed twice would overlap one
            // and fail these assertions.
            assert prevUnused.isNull() || newStart.aboveOrEqual(getNodeEnd(prevUnused));
            assert nextUnused.isNull() || newEnd.belowOrEqual(nextUnused.getStart());

            // Adjacent means touching exactly; merging such neighbours keeps the rule, checked in
            // verifyLists, that free nodes never touch.
            boolean prevAdjacent = prevUnused.isNonNull() && getNodeEnd(prevUnused).equal(newStart);
            boolean successorAdjacent = nextUnused.isNonNull() && newEnd.equal(nextUnused.getStart());

            FreeListNode freedNode;
            // Prev 0x10000000..0x10100000, freed 0x10100000..0x10200000 and next
            // 0x10200000..0x10300000 become one node 0x10000000..0x10300000 kept in prev's place.
            if (prevAdjacent) {
                extendNode(prevUnused, newStart, actualSize);
                freedNode = prevUnused;
                if (successorAdjacent) {
                    extendNode(freedNode, nextUnused.getStart(), nextUnused.getSize());
                    // The absorbed node's committed range carries over before that node is freed.
                    addCommittedRange(freedNode, nextUnused.getCommittedStart(), nextUnused.getCommittedEnd());

                    // If the absorbed node was the first alloc node after the span, allocatable
                    // moves to its successor first so the check below never compares against freed
                    // memory; prevAllocatable is then its alloc predecessor.
                    if (allocatable == nextUnused) {
                        allocatable = allocatable.getAllocNext();
                        removeAlloc(nextUnused, prevAllocatable);
                    }
                    removeUnused(nextUnused);
                    freeNode(nextUnused);

                    nextUnused = WordFactory.nullPointer();
                }
            } else if (successorAdjacent) {
                // Only the successor touches: it grows backward to start at newStart and keeps its
                // list positions.
                extendNode(nextUnused, newStart, actualSize);
                freedNode = nextUnused;
            } else {
                // No neighbour touches: a new node is inserted after prevUnused, keeping address
                // order.
                FreeListNode newNode = createNodeChecked(newStart, actualSize);
                insertUnused(newNode, prevUnused);
                freedNode = newNode;
            }
            /* The freed range is committed memory. */
            addCommittedRange(freedNode, newStart, newStart.add(actualSize));

            // A node that reaches the minimum joins the alloc list after prevAllocatable, unless
            // it already is prevAllocatable (grown forward) or allocatable (grown backward). A
            // node that was too small can cross the threshold here by merging.
            if (isAllocatableSize(freedNode.getSize()) && freedNode != prevAllocatable && freedNode != allocatable) {
                insertAlloc(freedNode, prevAllocatable);
            }
        } finally {
            freeListMutex.unlock();
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private void extendNode(FreeListNode node, Pointer start, UnsignedWord size) {
        // The added span must touch either end of the node; the result starts at the lower of the
        // two starts and adds the sizes.
        assert getNodeEnd(node).equal(start) || start.add(size).equal(node.getStart()) : "must be adjacent";
        assert UnsignedUtils.isAMultiple(size, getGranularity());
        assert size.belowOrEqual(reservedSize);
        setNodeRange(node, PointerUtils.min(node.getStart(), start), node.getSize().add(size));
    }

    /** Change the range of the node, and clip its committed range to it. */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private void trimNode(FreeListNode node, Pointer newStart, UnsignedWord newSize) {
        // The new range must keep either the node's start or its end; the committed range is then
        // clipped to it.
        assert newSize.belowOrEqual(reservedSize);
        assert (node.getStart().equal(newStart) && newSize.belowThan(node.getSize())) ||
                        (node.getStart().belowThan(newStart) && getNodeEnd(node).equal(newStart.add(newSize)));
        setNodeRange(node, newStart, newSize);
        resetCommittedRange(node);
    }

    @Override
    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Must not allocate in this code.")
    public void beforeGarbageCollection() {
        // Runs at the collection's safepoint with the mutex free, so verifyLists sees the lists
        // between updates.
        assert VMOperation.isInProgressAtSafepoint() : "must only be called by the GC";
        freeListMutex.assertIsNotLocked("Must not be locked -- is mutator code holding the lock?");
        if (SubstrateGCOptions.VerifyHeap.getValue()) {
            verifyLists();
        }
    }

    @Override
    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Must not allocate in this code.")
    public void afterGarbageCollection() {
        assert VMOperation.isInProgressAtSafepoint() : "must only be called by the GC";
        freeListMutex.assertIsNotLocked("Must not be locked");
        // After every collection the recorded committed memory of all free nodes is uncommitted.
        uncommitUnusedMemory();
    }

    /** Uncommit the committed ranges of all unused nodes. */
    private void uncommitUnusedMemory() {
        // Takes no lock; afterGarbageCollection calls it at a safepoint after asserting the mutex
        // is free, and the hook calls it directly.
        FreeListNode node = unusedListHead;
        while (node.isNonNull()) {
            Pointer committedStart = node.getCommittedStart();
            // Only nodes with a recorded range are uncommitted; the range may include gaps that
            // were never committed, since addCommittedRange widens it.
            if (committedStart.isNonNull()) {
                assert committedStart.aboveOrEqual(node.getStart()) && node.getCommittedEnd().belowOrEqual(getNodeEnd(node));
                UnsignedWord uncommitSize = node.getCommittedEnd().subtract(committedStart);
                // A failed uncommit is logged with the node bounds and is fatal.
                if (VirtualMemoryProvider.get().uncommit(committedStart, uncommitSize) != 0) {
                    Log.log().string("Uncommitting ").unsigned(uncommitSize).string(" bytes of unused memory at ").hex(committedStart);
                    Log.log().string(" failed. nodeStart=").zhex(node.getStart()).string(", nodeEnd=").zhex(getNodeEnd(node)).newline();
                    VMError.shouldNotReachHere("Uncommitting memory failed.");
                }
                // Cleared so later passes skip the node until freeRegion or a split records a
                // range on it again.
                node.setCommittedStart(WordFactory.nullPointer());
                node.setCommittedEnd(WordFactory.nullPointer());
            }
            node = node.getUnusedNext();
        }
        if (SubstrateGCOptions.VerifyHeap.getValue()) {
            verifyLists();
        }
    }

    /** Run some checks on the free lists to verify them. */
    private void verifyLists() {
        // forward iteration of unused list
        int unusedLength = 0;
        // The forward walk checks back links, a gap between neighbours, that alloc-list membership
        // matches the size test, and the count.
        FreeListNode unusedPrev = WordFactory.nullPointer();
        FreeListNode unused = unusedListHead;
        while (unused.isNonNull()) {
            VMError.guarantee(unused.getUnusedPrevious().equal(unusedPrev), "Unused list previous-next node linkage must be consistent");
            VMError.guarantee(unusedPrev.isNull() || unused.getStart().aboveThan(getNodeEnd(unusedPrev)), "Unused blocks must not be adjacent or overlapping");
            VMError.guarantee(isInAllocList(unused) == isAllocatableSize(unused.getSize()), "Allocatable blocks must be in the alloc list");
            unusedLength++;
            unusedPrev = unused;
            unused = unused.getUnusedNext();
        }
        VMError.guarantee(unusedLength == unusedListCount, "Number of unused list nodes must match recorded count");

        // reverse iteration of unused list
        int unusedReverseLength = 0;
        // The reverse walk starts from the tail found above and must end at the head after the
        // same number of nodes.
        FreeListNode unusedLast = unusedPrev;
        if (unusedLast.isNonNull()) {
            FreeListNode unusedNext = unusedLast;
            unused = unusedLast;
            unusedReverseLength++;
            unused = unused.getUnusedPrevious();
            while (unused.isNonNull()) {
                VMError.guarantee(unused.getUnusedNext().equal(unusedNext), "Unused list previous-next node linkage must be consistent");
                VMError.guarantee(unusedNext.getStart().aboveThan(getNodeEnd(unused)), "Unused blocks must not be adjacent or overlapping");
                unusedReverseLength++;
                unusedNext = unused;
                unused = unused.getUnusedPrevious();
            }
            VMError.guarantee(unusedNext == unusedListHead, "Unused list reverse iteration must terminate at list head");
        }
        VMError.guarantee(unusedLength == unusedReverseLength, "Number of unused list nodes must be the same for forward and reverse iteration");

        // forward iteration of alloc list
        int allocListLength = 0;
        // The alloc list must be in address order with gaps, hold only large enough nodes, and
        // match its count.
        FreeListNode allocPrev = WordFactory.nullPointer();
        FreeListNode alloc = allocListHead;
        while (alloc.isNonNull()) {
            VMError.guarantee(allocPrev.isNull() || alloc.getStart().aboveThan(getNodeEnd(allocPrev)), "Allocatable blocks must not be adjacent or overlapping");
            VMError.guarantee(isAllocatableSize(alloc.getSize()), "Allocatable blocks must satisfy minimum allocatable size");
            allocListLength++;
            allocPrev = alloc;
            alloc = alloc.getAllocNext();
        }
        // The first free node cannot lie after the first alloc node, since every alloc node is
        // also on the unused list.
        VMError.guarantee(allocListHead.isNull() || unusedListHead.equal(allocListHead) || getNodeEnd(unusedListHead).belowOrEqual(allocListHead.getStart()),
                        "First unused block must start before first allocatable block, or be allocatable itself");
        VMError.guarantee(allocListLength <= unusedLength, "Allocation list must not be longer than unused list");
        VMError.guarantee(allocListLength == allocListCount, "Number of allocation list nodes must match recorded count");
    }

    /**
     * Search the list of allocatable nodes for the given node, returns false as soon as we find a
     * node that comes after node in memory order.
     */
    private boolean isInAllocList(FreeListNode node) {
        // Stops early because the alloc list is address-ordered; verifyLists calls this once per
        // unused node, so it walks the alloc list repeatedly.
        FreeListNode allocNode = allocListHead;
        while (allocNode.isNonNull() && allocNode.getStart().belowOrEqual(node.getStart())) {
            if (allocNode.equal(node)) {
                return true;
            }
            allocNode = allocNode.getAllocNext();
        }
        return false;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected UnsignedWord getReservedAddressSpaceSize() {
        // Size of the whole reservation, image heap included, not just the free-list part.
        return reservedSize;
    }

    /**
     * Layout of a node in C memory, allocated by createNode outside the Java heap and read only
     * through these raw accessors. A node stands for the free range from start to start plus size,
     * both granularity-aligned.
     */
    @RawStructure
    private interface FreeListNode extends PointerBase {
        /**
         * Lowest address of the free range, a multiple of the granularity.
         */
        @RawField
        Pointer getStart();

        @RawField
        void setStart(Pointer value);

        /**
         * Length of the range in bytes, never above initialNodeSize.
         */
        @RawField
        UnsignedWord getSize();

        @RawField
        void setSize(UnsignedWord value);

        /**
         * The committed range within the node; both ends are null if nothing is committed.
         */
        @RawField
        Pointer getCommittedStart();

        @RawField
        void setCommittedStart(Pointer newFirstCommitIfCommitted);

        /**
         * Exclusive end of the committed part, which addCommittedRange keeps inside the node's
         * range.
         */
        @RawField
        Pointer getCommittedEnd();

        @RawField
        void setCommittedEnd(Pointer newLastCommitIfCommitted);

        /**
         * The pointer to the next node in the allocatable list of free-list nodes (zero if this is
         * the last node). The allocatable list contains the blocks that can be allocated from;
         * blocks that are too small to be allocated are not part of this list.
         */
        @RawField
        FreeListNode getAllocNext();

        @RawField
        void setAllocNext(FreeListNode value);

        /**
         * The pointer to the previous node in the unused list of free-list nodes. This list
         * contains all free-list nodes in address order, whether they can be allocated from or
         * not.
         */
        @RawField
        FreeListNode getUnusedPrevious();

        @RawField
        void setUnusedPrevious(FreeListNode value);

        /**
         * Next node in address order on the unused list, null at the tail.
         */
        @RawField
        FreeListNode getUnusedNext();

        @RawField
        void setUnusedNext(FreeListNode value);
    }
}
