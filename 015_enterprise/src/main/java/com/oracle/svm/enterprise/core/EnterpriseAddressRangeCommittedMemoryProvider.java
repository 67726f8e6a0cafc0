/*
 * Reserves one address range for the whole isolate, places the image heap and an optional
 * auxiliary image space at its start, and hands out heap chunks from the rest. initialize reserves
 * the range and seeds the free lists through initializeHeapRange. allocateChunk carves a best-fit
 * range out of an allocatable unused node and commits it. releaseChunk returns a range to the
 * unused list, merging it with touching neighbours, and notes it as still committed.
 * afterGarbageCollection uncommits those noted ranges. The list heads, their lengths and
 * addressSpaceSize are shared state; allocate and release change the lists only while holding
 * freeListLock, and the GC hooks assert that nobody holds it.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.Isolates;
import com.oracle.svm.core.NeverInline;
import com.oracle.svm.core.SubstrateGCOptions;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.function.CEntryPointCreateIsolateParameters;
import com.oracle.svm.core.c.function.CEntryPointSetup;
import com.oracle.svm.core.genscavenge.HeapParameters;
import com.oracle.svm.core.graal.snippets.CEntryPointSnippets;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.heap.RestrictHeapAccess;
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
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageProvider;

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
 * Provides all committed memory for the whole isolate. It first reserves the isolate's address
 * space, on GraalOS via {@link AddressRangeReserver} and otherwise via
 * {@link VirtualMemoryProvider}, and then hands out chunks from the part of that space that
 * follows the image heap and the auxiliary image space.
 *
 * Unused parts of the address space are kept in a doubly-linked list of natively allocated
 * {@link FreeListNode}s, ordered by start address. Unused nodes that are large enough to allocate
 * from are additionally linked in an allocation list. Freed memory stays committed until the next
 * garbage collection uncommits it.
 *
 * All list operations are done while holding {@link #freeListLock}.
 */
public class EnterpriseAddressRangeCommittedMemoryProvider extends AbstractCommittedMemoryProvider {
    /*
     * For virtual memory statistics.
     */
    private final Statistics statistics = SubstrateGCOptions.VerboseGC.getValue() ? new VerboseStatistics() : new NoOpStatistics();

    /** We must not allocate objects inside of {@linkplain #freeListLock} critical regions. */
    private final VMMutex freeListLock = new VMMutex("freeList");

    /** Unused nodes at least this large are allocatable. */
    private final UnsignedWord largeArrayThreshold = HeapParameters.getLargeArrayThreshold();

    /** Head of the list of allocatable unused nodes, ordered by start address. */
    private FreeListNode allocListHead;
    /**
     * Count of nodes reachable from allocListHead through getAllocNext. allocateChunk and
     * releaseChunk adjust it on every link or unlink, and verifyFreeLists compares it against a
     * fresh recount.
     */
    private long allocListLength;

    /** Head of the doubly-linked list of all unused nodes, ordered by start address. */
    private FreeListNode unusedListHead;
    /**
     * Count of nodes reachable from unusedListHead. Every node on the allocation list is also on
     * this list, so this count is never below allocListLength.
     */
    private long unusedListLength;

    /** Size of the reserved address space. */
    private UnsignedWord addressSpaceSize;

    /** A node describing an unused range of the address space. */
    @RawStructure
    private interface FreeListNode extends PointerBase {
        /** Start of the unused range. */
        @RawField
        Pointer getStart();

        @RawField
        void setStart(Pointer p);

        /**
         * Length in bytes of the unused range. Start plus size gives the exclusive end that
         * getNodeEnd returns.
         */
        @RawField
        UnsignedWord getSize();

        @RawField
        void setSize(UnsignedWord size);

        /** Part of the range that is still committed; null if there is none. */
        @RawField
        Pointer getCommittedStart();

        @RawField
        void setCommittedStart(Pointer p);

        /**
         * Exclusive end of the committed part. It is null exactly when getCommittedStart is null,
         * which addCommittedRange asserts.
         */
        @RawField
        Pointer getCommittedEnd();

        @RawField
        void setCommittedEnd(Pointer p);

        /** Next node in the allocation list. */
        @RawField
        FreeListNode getAllocNext();

        @RawField
        void setAllocNext(FreeListNode node);

        /** List of unused nodes, ordered by start address. */
        @RawField
        FreeListNode getUnusedPrevious();

        /**
         * Null for unusedListHead. allocateChunk and releaseChunk keep this link in step with
         * getUnusedNext, and verifyFreeLists walks it backwards to check that.
         */
        @RawField
        void setUnusedPrevious(FreeListNode previous);

        /**
         * Null for the last node. tearDown and afterGarbageCollection walk the whole list along
         * this link.
         */
        @RawField
        FreeListNode getUnusedNext();

        @RawField
        void setUnusedNext(FreeListNode next);
    }

    /**
     * Can only run at image build time. The runtime state comes from initialize and
     * initializeHeapRange.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public EnterpriseAddressRangeCommittedMemoryProvider() {
    }

    /**
     * Returns 0 on success or a nonzero error code. The parameters can narrow the reservation and
     * ask for auxiliary image space. In the spawn-isolates branch, every failure after the
     * reservation frees the whole reservation before returning.
     */
    @Uninterruptible(reason = "Still being initialized.")
    @Override
    public int initialize(WordPointer isolatePointer, CEntryPointCreateIsolateParameters parameters) {
        // By default the reservation is the full range that references can address. A nonzero
        // reservedSpaceSize can only shrink it through min: asking for 64 GiB when references
        // reach 32 GiB still reserves 32 GiB.
        UnsignedWord addressSpaceSize = ReferenceAccess.singleton().getAddressSpaceSize();
        CCharPointer auxImagePath = WordFactory.nullPointer();
        UnsignedWord auxImageReserved = WordFactory.zero();
        if (parameters.isNonNull()) {
            // Only parameter versions 0 to 4 are accepted. Any other version fails here, before
            // anything is reserved.
            if (parameters.version() < 0 || parameters.version() > 4) {
                return 10;
            }

            // The auxiliary image fields are read only from version 2 on. For older versions the
            // path stays null and the reserved size stays zero.
            if (parameters.version() >= 2) {
                auxImagePath = parameters.auxiliaryImagePath();
                auxImageReserved = parameters.auxiliaryImageReservedSpaceSize();
            }

            if (parameters.version() >= 1) {
                if (parameters.reservedSpaceSize().notEqual(0)) {
                    addressSpaceSize = UnsignedUtils.min(parameters.reservedSpaceSize(), ReferenceAccess.singleton().getAddressSpaceSize());
                }
            }
        }
        // With no parameters, or a zero size in them, the runtime option supplies the auxiliary
        // reservation, and it may be zero as well.
        if (auxImageReserved.equal(WordFactory.zero())) {
            auxImageReserved = RuntimeOptions.getReservedAuxiliaryImageBytes();
        }

        // The heap's preferred alignment is used as the alignment of the whole reservation.
        UnsignedWord alignment = WordFactory.unsigned(Heap.getHeap().getPreferredAddressSpaceAlignment());

        // Out parameter that reserveAddressSpace writes only on success.
        WordPointer heapBasePointer = StackValue.get(WordPointer.class);
        int result;
        if ((result = reserveAddressSpace(addressSpaceSize, alignment, parameters, heapBasePointer)) != 0) {
            return result;
        }
        Pointer reservedAddressSpace = heapBasePointer.read();

        Pointer heapStart;
        // When isolates are spawned, the image heap is placed inside the reservation and the free
        // heap range starts after it. Otherwise the image heap lies outside, and the free range
        // covers the whole reservation.
        if (SubstrateOptions.SpawnIsolates.getValue()) {
            WordPointer heapEndPointer = StackValue.get(WordPointer.class);
            // ImageHeapProvider maps the image heap at the reservation start and writes both the
            // isolate pointer and the end of the image heap.
            if ((result = ImageHeapProvider.get().initialize(reservedAddressSpace, addressSpaceSize, isolatePointer, heapEndPointer)) != 0) {
                freeMemory(reservedAddressSpace, addressSpaceSize);
                return result;
            }

            // Setting the heap base before initializeHeapRange runs lets its fresh getInstance
            // lookup read the provider through this isolate's image heap.
            CEntryPointSnippets.setHeapBase(Isolates.getHeapBase(isolatePointer.read()));

            Pointer heapEnd = heapEndPointer.read();

            // gets used as the aux image base right after the image heap
            Pointer namedChunkBase = PointerUtils.roundUp(heapEndPointer.read(), getGranularity());
            // At first the auxiliary area may use everything from namedChunkBase to the end of the
            // reservation. Example: a 1 GiB reservation at R with namedChunkBase at R + 12 MiB
            // gives 1 GiB − 12 MiB.
            UnsignedWord namedChunkUsedSize = addressSpaceSize.subtract(namedChunkBase.subtract(reservedAddressSpace));

            // A requested auxiliary reservation must fit into that remaining space, or isolate
            // creation fails. When it fits, it becomes the limit passed to the loader.
            if (auxImageReserved.aboveThan(0)) {
                if (auxImageReserved.aboveThan(namedChunkUsedSize)) {
                    freeMemory(reservedAddressSpace, addressSpaceSize);
                    return 17;
                }
                namedChunkUsedSize = auxImageReserved;
            }

            // [ image heap | padding | aux image space... | heap... ]
            // ^-- reservedAddressSpace ^-- namedChunkBase
            if (auxImagePath.isNonNull()) {
                // Out parameters of the loader. The second one is read back below as the new heap
                // end.
                WordPointer auxBufferPointer = StackValue.get(WordPointer.class);
                WordPointer auxBufferSizePointer = StackValue.get(WordPointer.class);
                // Loads the auxiliary image into the area of namedChunkUsedSize bytes at
                // namedChunkBase.
                if ((result = AuxiliaryImageProvider.get().loadAuxiliaryImage(namedChunkBase, namedChunkUsedSize, auxImagePath, auxBufferPointer, auxBufferSizePointer)) != 0) {
                    freeMemory(reservedAddressSpace, addressSpaceSize);
                    return result;
                }

                /* The heap follows the loaded auxiliary image. */
                heapEnd = auxBufferSizePointer.read();
            }

            // With a reservation, the heap starts after the whole reserved area, whatever the
            // loaded image wrote as its end.
            if (auxImageReserved.aboveThan(0)) {
                // Registers the reserved area with the loader.
                AuxiliaryImageLoader.setAuxImageReservedSpace(namedChunkBase, auxImageReserved);

                // update for alignment below
                heapEnd = (namedChunkBase.add(auxImageReserved));
            }

            // Rounds heapStart up to the commit granularity, so that boundaries computed from it
            // line up with commits. Example: with 4 KiB granularity, a heap end at base + 0x12345
            // gives heapStart at base + 0x13000.
            heapStart = PointerUtils.roundUp(heapEnd, getGranularity());
        } else {
            // Single isolate: the heap starts at the reserved base.
            if ((result = protectSingleIsolateImageHeap()) != 0) {
                // No reservation cleanup happens on this path.
                return result;
            }
            // The sentinel stands in for a real isolate pointer in single-isolate mode.
            isolatePointer.write(CEntryPointSetup.SINGLE_ISOLATE_SENTINEL);
            heapStart = reservedAddressSpace;
        }

        // The free range covers heapStart up to the end of the reservation.
        return initializeHeapRange(addressSpaceSize, reservedAddressSpace, heapStart);
    }

    /**
     * Static and driven by a fresh getInstance result instead of this. Stores the reservation size
     * for tearDown and seeds the lists. Example: a reservation of size S at R with heapStart = R +
     * X gives one node of S − X bytes.
     */
    @NeverInline("Ensure a newly looked up value of EnterpriseAddressRangeCommittedMemoryProvider is used now that the image heap is initialized")
    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static int initializeHeapRange(UnsignedWord addressSpaceSize, Pointer reservedAddressSpace, Pointer heapStart) {
        EnterpriseAddressRangeCommittedMemoryProvider provider = getInstance();
        provider.addressSpaceSize = addressSpaceSize;
        provider.initializeFreeList(heapStart, reservedAddressSpace.add(addressSpaceSize).subtract(heapStart));
        return 0;
    }

    /**
     * On success, writes the base to heapBasePointer and returns 0. If the reservation fails, it
     * returns an error code and writes nothing. Subclasses may override it together with
     * freeMemory and releaseAddressSpace.
     */
    @Uninterruptible(reason = "Still being initialized.")
    protected int reserveAddressSpace(UnsignedWord addressSpaceSize, UnsignedWord alignment, CEntryPointCreateIsolateParameters parameters, WordPointer heapBasePointer) {
        final Pointer reservedAddressSpace;
        // The alignment is passed to AddressRangeReserver when RuntimeOptions.GraalOS is set, and
        // to VirtualMemoryProvider otherwise.
        if (RuntimeOptions.GraalOS.getValue()) {
            reservedAddressSpace = AddressRangeReserver.singleton().reserve(addressSpaceSize, alignment);
        } else {
            reservedAddressSpace = VirtualMemoryProvider.get().reserve(addressSpaceSize, alignment, false);
        }
        if (reservedAddressSpace.isNonNull()) {
            heapBasePointer.write(reservedAddressSpace);
        } else {
            return 801;
        }
        return 0;
    }

    /**
     * Releases the entire reservation. initialize uses it to unwind after a failed step.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void freeMemory(Pointer reservedAddressSpace, UnsignedWord addressSpaceSize) {
        VirtualMemoryProvider.get().free(reservedAddressSpace, addressSpaceSize);
    }

    @NeverInline("Prevent optimizations to force loading a new instance reference.")
    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static EnterpriseAddressRangeCommittedMemoryProvider getInstance() {
        // Casts whatever CommittedMemoryProvider currently reports, so that singleton must be this
        // class or a subclass.
        return (EnterpriseAddressRangeCommittedMemoryProvider) CommittedMemoryProvider.get();
    }

    /** Starts with a single unused node that is also allocatable and spans the whole heap range. */
    @Uninterruptible(reason = "During setup, but the heap is safe to access.")
    private void initializeFreeList(Pointer heapStart, UnsignedWord heapSize) {
        // Both heads point at the same node, which is how a node belongs to both lists at once.
        this.unusedListHead = newFreeListNode(heapStart, heapSize);
        this.unusedListLength = 1;
        this.allocListHead = this.unusedListHead;
        this.allocListLength = 1;
    }

    /**
     * Created once ahead of time, so a failed node allocation can throw without allocating an
     * object, as the rule on freeListLock requires.
     */
    private static final OutOfMemoryError nodeAllocationError = new OutOfMemoryError("Could not allocate node for free list");

    /**
     * @return a zeroed {@link FreeListNode} in native memory that belongs to no list yet.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static FreeListNode newFreeListNode(Pointer start, UnsignedWord size) {
        // calloc zeroes the node, so its committed range and all of its links start out null.
        FreeListNode freeListNode = ImageSingletons.lookup(UnmanagedMemorySupport.class).calloc(SizeOf.unsigned(FreeListNode.class));
        if (freeListNode.isNull()) {
            throw nodeAllocationError;
        }
        freeListNode.setStart(start);
        freeListNode.setSize(size);
        return freeListNode;
    }

    /**
     * Releases only the native node. Callers must unlink it from both lists first.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static void freeFreeListNode(FreeListNode node) {
        ImageSingletons.lookup(UnmanagedMemorySupport.class).free(node);
    }

    /**
     * Nodes smaller than largeArrayThreshold stay in the unused list but are never searched for
     * allocation. Example: with a 128 KiB threshold, a 64 KiB remainder only ever grows again by
     * merging in releaseChunk.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private boolean isAllocatableSize(UnsignedWord size) {
        return size.aboveOrEqual(largeArrayThreshold);
    }

    /**
     * Exclusive end: a node at 0x10000 of size 0x4000 ends at 0x14000.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static Pointer getNodeEnd(FreeListNode node) {
        return node.getStart().add(node.getSize());
    }

    /**
     * Widens the node's committed range to also cover the part of [start, end) that lies inside
     * the node. Example: for node [100, 200) with nothing committed, adding [50, 150) records
     * [100, 150), and then adding [180, 260) records [100, 200).
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static void addCommittedRange(FreeListNode node, Pointer start, Pointer end) {
        // A null start means there is nothing to add, so the call has no effect.
        assert start.isNull() == end.isNull();
        if (start.isNonNull()) {
            assert start.belowThan(end);
            Pointer nodeEnd = getNodeEnd(node);
            // A range that does not overlap the node is ignored.
            if (start.belowThan(nodeEnd) && end.aboveThan(node.getStart())) {
                Pointer setStart = start.aboveThan(node.getStart()) ? start : node.getStart();
                Pointer setEnd = end.belowThan(nodeEnd) ? end : nodeEnd;
                assert node.getCommittedStart().isNull() == node.getCommittedEnd().isNull();
                // The committed range only grows: its start can move down and its end can move up.
                if (node.getCommittedStart().isNull() || setStart.belowThan(node.getCommittedStart())) {
                    node.setCommittedStart(setStart);
                }
                if (node.getCommittedEnd().isNull() || setEnd.aboveThan(node.getCommittedEnd())) {
                    node.setCommittedEnd(setEnd);
                }
            }
        }
    }

    /** Clips the node's committed range to the node's current bounds. */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static void resetCommittedRange(FreeListNode node) {
        // Needed after a node shrinks or moves. Example: node shrunk to [100, 140) with committed
        // [120, 180) becomes [120, 140); a node moved to [150, 200) with committed [100, 140) ends
        // up with nothing committed.
        Pointer start = node.getCommittedStart();
        Pointer end = node.getCommittedEnd();
        // The range is cleared first, because addCommittedRange only widens the existing range.
        if (start.isNonNull()) {
            node.setCommittedStart(WordFactory.nullPointer());
            node.setCommittedEnd(WordFactory.nullPointer());
            addCommittedRange(node, start, end);
        }
    }

    /** Frees all list nodes and then the whole reserved address space. */
    @Uninterruptible(reason = "Tear-down in progress.")
    @Override
    public int tearDown() {
        // Read before the node walk, because the base comes from the current isolate, not from the
        // lists.
        PointerBase heapBase = Isolates.getHeapBase(CurrentIsolate.getIsolate());
        FreeListNode node = this.unusedListHead;
        // Every allocatable node is also an unused node, so one walk frees all of them. The next
        // link is saved before its node is freed.
        while (node.isNonNull()) {
            FreeListNode nextNode = node.getUnusedNext();
            freeFreeListNode(node);
            node = nextNode;
        }
        // Nodes are freed before the reservation is released.
        return releaseAddressSpace(heapBase);
    }

    /**
     * Returns an error code if VirtualMemoryProvider cannot free addressSpaceSize bytes at
     * heapBase, and 0 otherwise.
     */
    @Uninterruptible(reason = "Tear-down in progress.")
    protected int releaseAddressSpace(PointerBase heapBase) {
        if (VirtualMemoryProvider.get().free(heapBase, this.addressSpaceSize) != 0) {
            return 19;
        }
        return 0;
    }

    /**
     * Alignment is met by skipping padding at the start of the chosen node. The padding becomes
     * part of the left remainder.
     */
    @Override
    public Pointer allocateAlignedChunk(UnsignedWord nbytes, UnsignedWord alignment) {
        return allocateChunk(nbytes, alignment);
    }

    @Override
    public Pointer allocateUnalignedChunk(UnsignedWord nbytes) {
        // An alignment of 1 means the allocation starts exactly at the node start.
        return allocateChunk(nbytes, WordFactory.unsigned(1));
    }

    /** Entering a safepoint in this code can deadlock garbage collection. */
    @Uninterruptible(reason = "Entering a safepoint in this code can deadlock garbage collection.")
    private Pointer allocateChunk(UnsignedWord nbytes, UnsignedWord alignment) {
        // Declared outside the lock so the statistics can be recorded after unlocking.
        Pointer allocation = WordFactory.nullPointer();
        Pointer allocationEnd = WordFactory.nullPointer();
        UnsignedWord committedSize = WordFactory.zero();
        // Every exit from the try block, including the early null returns, releases this lock in
        // the finally block.
        freeListLock.lockNoTransitionUnspecifiedOwner();
        try {
            FreeListNode allocNode, nodeBefore, fitNode, fitPrev;
            nodeBefore = fitNode = fitPrev = WordFactory.nullPointer();
            // Starting at the largest unsigned value lets the first fitting node win.
            UnsignedWord fitSize = WordFactory.unsigned(-1L);

            /* Best fit: the smallest allocatable node that can hold the aligned request. */
            for (allocNode = allocListHead; allocNode.isNonNull(); nodeBefore = allocNode, allocNode = allocNode.getAllocNext()) {
                // Only allocation-list nodes are searched, so requests are served only from nodes
                // of at least largeArrayThreshold bytes.
                UnsignedWord nodeSize = allocNode.getSize();

                // A node has to hold nbytes and be strictly smaller than the best so far. Ties
                // keep the earlier node, which has the lower address.
                if (nodeSize.aboveOrEqual(nbytes) && nodeSize.belowThan(fitSize)) {
                    // Example: start 0x13000 with alignment 0x10000 rounds to 0x20000, so pad is
                    // 0xD000. The node then fits only if size − nbytes ≥ 0xD000.
                    UnsignedWord pad = PointerUtils.<Pointer> roundUp(allocNode.getStart(), alignment).subtract(allocNode.getStart());
                    if (nodeSize.subtract(nbytes).aboveOrEqual(pad)) {
                        fitPrev = nodeBefore;
                        fitNode = allocNode;
                        fitSize = nodeSize;
                        // An exact size match cannot be beaten, so the search stops.
                        if (nodeSize.equal(nbytes)) {
                            break;
                        }
                    }
                }
            }

            // With no fit, null is returned and the lists are left unchanged.
            if (fitNode.isNull()) {
                return WordFactory.nullPointer();
            }

            /* Commit the granularity-aligned range around the allocation. */
            UnsignedWord granularity = getGranularity();
            // Example with alignment 1 and granularity 0x1000: a node at 0x13000 of size 0x40000
            // and nbytes 0x1800 give allocation 0x13000, mapStart 0x13000, allocationEnd 0x15000,
            // and committedSize 0x2000.
            Pointer fitNodeStart = fitNode.getStart();
            allocation = PointerUtils.roundUp(fitNodeStart, alignment);
            Pointer mapStart = PointerUtils.roundDown(allocation, granularity);
            allocationEnd = PointerUtils.roundUp(allocation.add(nbytes), granularity);
            committedSize = allocationEnd.subtract(mapStart);
            // Rounding to granularity must stay inside the node. Otherwise the commit would touch
            // a neighbouring range.
            assert mapStart.aboveOrEqual(fitNodeStart) && allocationEnd.belowOrEqual(fitNodeStart.add(fitSize));

            // access 3: read and write
            Pointer res = VirtualMemoryProvider.get().commit(mapStart, committedSize, 3);

            // A failed commit returns null before any list changes.
            if (res.isNull()) {
                return WordFactory.nullPointer();
            }

            // The commit must land exactly at mapStart. The address arithmetic below depends on
            // it.
            VMError.guarantee(res.equal(mapStart), "Must not be mapped anywhere else.");

            /* Remainders of the node on both sides of the committed range. */
            UnsignedWord left = mapStart.subtract(fitNodeStart);
            // The two parts of the node that remain unused. In the example above, left is 0 and
            // right is 0x53000 − 0x15000 = 0x3E000.
            UnsignedWord right = fitNodeStart.add(fitSize).subtract(allocationEnd);

            // The case is picked by which remainder can still be allocated from. The left one is
            // preferred, so the node keeps its place in the allocation list and no predecessor is
            // needed.
            if (isAllocatableSize(left)) {
                /* The node keeps the left remainder; a right remainder gets a new node after it. */
                fitNode.setSize(left);
                // A zero right remainder needs no node.
                if (right.aboveThan(0)) {
                    FreeListNode rightNode = newFreeListNode(allocationEnd, right);
                    // The new node takes over whatever part of the old committed range lies to the
                    // right. fitNode is clipped only afterwards.
                    addCommittedRange(rightNode, fitNode.getCommittedStart(), fitNode.getCommittedEnd());
                    // The new node is placed right after fitNode, which keeps the unused list in
                    // address order.
                    if (fitNode.getUnusedNext().isNonNull()) {
                        rightNode.setUnusedNext(fitNode.getUnusedNext());
                        fitNode.getUnusedNext().setUnusedPrevious(rightNode);
                    }
                    fitNode.setUnusedNext(rightNode);
                    rightNode.setUnusedPrevious(fitNode);
                    ++unusedListLength;

                    // Linking rightNode directly after fitNode keeps the allocation list in
                    // address order, because fitNode stays in it.
                    if (isAllocatableSize(right)) {
                        rightNode.setAllocNext(fitNode.getAllocNext());
                        fitNode.setAllocNext(rightNode);
                        ++allocListLength;
                    }
                }
                // fitNode now covers only the left remainder, so its committed range is clipped to
                // that.
                resetCommittedRange(fitNode);
            } else if (isAllocatableSize(right)) {
                /*
                 * The node moves to the right remainder; a left remainder gets a new node that is
                 * only in the unused list.
                 */
                fitNode.setStart(allocationEnd);
                fitNode.setSize(right);

                // fitNode already starts at allocationEnd, but its committed fields still describe
                // the old bounds. The left node therefore picks up its share before the clip at
                // 465.
                if (left.aboveThan(0)) {
                    FreeListNode leftNode = newFreeListNode(fitNodeStart, left);
                    addCommittedRange(leftNode, fitNode.getCommittedStart(), fitNode.getCommittedEnd());
                    leftNode.setUnusedPrevious(fitNode.getUnusedPrevious());
                    leftNode.setUnusedNext(fitNode);
                    // When fitNode was the head, the new left node becomes the head, because it
                    // has a lower address.
                    if (fitNode == unusedListHead) {
                        unusedListHead = leftNode;
                    } else {
                        fitNode.getUnusedPrevious().setUnusedNext(leftNode);
                    }
                    fitNode.setUnusedPrevious(leftNode);
                    ++unusedListLength;
                }
                // Clips fitNode to the right remainder it now covers.
                resetCommittedRange(fitNode);
            } else {
                /* Neither remainder is allocatable, so the node leaves the allocation list. */
                if (fitNode == allocListHead) {
                    // fitPrev is the allocation-list predecessor saved during the search. It is
                    // null only when fitNode is the head.
                    allocListHead = fitNode.getAllocNext();
                } else {
                    fitPrev.setAllocNext(fitNode.getAllocNext());
                }

                // Cleared so the node holds no stale allocation link while it stays in the unused
                // list.
                fitNode.setAllocNext(WordFactory.nullPointer());
                allocListLength--;

                // fitNode is reused for one remainder. A second node is needed only when both
                // remainders are nonempty.
                if (left.aboveThan(0) && right.aboveThan(0)) {
                    /* The node keeps the left remainder; the right remainder gets a new node. */
                    fitNode.setSize(left);
                    FreeListNode rightNode = newFreeListNode(allocationEnd, right);
                    addCommittedRange(rightNode, fitNode.getCommittedStart(), fitNode.getCommittedEnd());
                    resetCommittedRange(fitNode);
                    rightNode.setUnusedPrevious(fitNode);
                    if (fitNode.getUnusedNext().isNonNull()) {
                        rightNode.setUnusedNext(fitNode.getUnusedNext());
                        fitNode.getUnusedNext().setUnusedPrevious(rightNode);
                    }
                    fitNode.setUnusedNext(rightNode);
                    ++unusedListLength;
                } else if (left.aboveThan(0)) {
                    // Only a left remainder: the node shrinks in place.
                    fitNode.setSize(left);
                    resetCommittedRange(fitNode);
                } else if (right.aboveThan(0)) {
                    // Only a right remainder: the node moves forward to allocationEnd.
                    fitNode.setStart(allocationEnd);
                    fitNode.setSize(right);
                    resetCommittedRange(fitNode);
                } else {
                    /* The whole node is used: remove it from the unused list as well. */
                    if (fitNode.getUnusedNext().isNonNull()) {
                        // The whole node was used, so it is unlinked from the unused list before
                        // its memory is freed.
                        fitNode.getUnusedNext().setUnusedPrevious(fitNode.getUnusedPrevious());
                    }
                    // When the head is removed, the next node (possibly null) becomes the head.
                    if (fitNode == unusedListHead) {
                        unusedListHead = fitNode.getUnusedNext();
                    } else {
                        fitNode.getUnusedPrevious().setUnusedNext(fitNode.getUnusedNext());
                    }
                    --unusedListLength;
                    freeFreeListNode(fitNode);
                    // Nulled so nothing below uses the freed node.
                    fitNode = WordFactory.nullPointer();
                }
            }

        } finally {
            // Unlocks on every path out of the try block.
            freeListLock.unlockNoTransitionUnspecifiedOwner();
        }

        // Reached only after a successful allocation, because every failure returns inside the try
        // block.
        statistics.recordAllocation(committedSize);
        return allocation;
    }

    /** Unaligned chunks are reported as zeroed on Linux and Darwin. */
    @Override
    public boolean areUnalignedChunksZeroed() {
        // The answer depends only on the platform the image is built for.
        return Platform.includedIn(Platform.LINUX.class) || Platform.includedIn(Platform.DARWIN.class);
    }

    /**
     * The alignment argument is ignored. Releasing needs only the chunk's start and size.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public void freeAlignedChunk(PointerBase heapBase, UnsignedWord alignedSize, UnsignedWord alignment) {
        releaseChunk(heapBase, alignedSize);
    }

    /**
     * Returns a chunk's range to the unused list, merging it with adjacent unused nodes, and adds
     * the resulting node to the allocation list if it became allocatable. The memory stays
     * committed until it is uncommitted after the next garbage collection.
     */
    @Uninterruptible(reason = "Entering a safepoint in this code can deadlock garbage collection.")
    private void releaseChunk(PointerBase uncommitHeapBase, UnsignedWord uncommitSize) {
        // lookupPrevAlloc/verifyLookupAlloc bracket the freed range in the allocation list;
        // lookupPrevUnalloc/lookupUnalloc bracket it in the unused list.
        FreeListNode lookupPrevAlloc, lookupPrevUnalloc, lookupUnalloc, verifyLookupAlloc;
        lookupPrevAlloc = lookupPrevUnalloc = lookupUnalloc = verifyLookupAlloc = WordFactory.nullPointer();

        freeListLock.lockNoTransition();
        try {
            UnsignedWord granularity = getGranularity();
            // Rounding down matches allocateChunk, which commits from a granularity boundary.
            Pointer uncommitStart = PointerUtils.roundDown(uncommitHeapBase, granularity);

            // Finds the first allocatable node at or after the freed range, and remembers the one
            // before it as the insertion point.
            for (verifyLookupAlloc = allocListHead; verifyLookupAlloc.isNonNull() && verifyLookupAlloc.getStart().belowThan(uncommitStart);) {
                lookupPrevAlloc = verifyLookupAlloc;
                verifyLookupAlloc = verifyLookupAlloc.getAllocNext();
            }

            // The unused search starts from lookupPrevAlloc. That node is also in the unused list
            // and lies before the range, so the nodes ahead of it can be skipped.
            lookupPrevUnalloc = lookupPrevAlloc;
            // With no allocatable predecessor, the search starts at the head of the unused list.
            lookupUnalloc = lookupPrevUnalloc.isNonNull() ? lookupPrevUnalloc.getUnusedNext() : unusedListHead;

            // Afterwards lookupPrevUnalloc is the last unused node before the range, and
            // lookupUnalloc is the first one at or after it.
            while (lookupUnalloc.isNonNull() && lookupUnalloc.getStart().belowThan(uncommitStart)) {
                lookupPrevUnalloc = lookupUnalloc;
                lookupUnalloc = lookupUnalloc.getUnusedNext();
            }

            // Roundup now for easy accounting.
            Pointer uncommitEnd = PointerUtils.roundUp(uncommitStart.add(uncommitSize), granularity);
            // Example with granularity 0x1000: base 0x13000 and size 0x1800 give uncommitEnd
            // 0x15000 and size 0x2000, which is the same range allocateChunk committed.
            uncommitSize = uncommitEnd.subtract(uncommitStart);

            // The freed range must not overlap either neighbouring unused node.
            assert lookupPrevUnalloc.isNull() || uncommitStart.aboveOrEqual(getNodeEnd(lookupPrevUnalloc));
            assert lookupUnalloc.isNull() || uncommitStart.add(uncommitSize).belowOrEqual(lookupUnalloc.getStart());

            FreeListNode fittingHeader;

            // Three cases: the range touches the node before it, touches only the node after it,
            // or touches neither.
            if (lookupPrevUnalloc.isNonNull() && lookupPrevUnalloc.getStart().add(lookupPrevUnalloc.getSize()).equal(uncommitStart)) {
                // The freed range extends the preceding node.
                lookupPrevUnalloc.setSize(lookupPrevUnalloc.getSize().add(uncommitSize));

                // If the range also touches the following node, all three ranges become one node,
                // and the following node is freed.
                if (lookupUnalloc.isNonNull() && uncommitEnd.equal(lookupUnalloc.getStart())) {
                    // It also touches the following node: merge that one into the preceding node.
                    lookupPrevUnalloc.setSize(lookupPrevUnalloc.getSize().add(lookupUnalloc.getSize()));
                    // The merged node keeps the following node's committed part, so the next GC
                    // still uncommits it.
                    addCommittedRange(lookupPrevUnalloc, lookupUnalloc.getCommittedStart(), lookupUnalloc.getCommittedEnd());
                    if (lookupUnalloc.getUnusedNext().isNonNull()) {
                        lookupUnalloc.getUnusedNext().setUnusedPrevious(lookupPrevUnalloc);
                    }
                    lookupPrevUnalloc.setUnusedNext(lookupUnalloc.getUnusedNext());
                    // The absorbed node may be the allocatable node found above. If so, it must
                    // leave the allocation list too.
                    if (verifyLookupAlloc == lookupUnalloc) {
                        if (verifyLookupAlloc == allocListHead) {
                            allocListHead = verifyLookupAlloc.getAllocNext();
                        } else {
                            lookupPrevAlloc.setAllocNext(verifyLookupAlloc.getAllocNext());
                        }
                        // Moves on to the next allocatable node, so the insertion check below sees
                        // a node that still exists.
                        verifyLookupAlloc = verifyLookupAlloc.getAllocNext();
                        allocListLength--;
                    }
                    unusedListLength--;
                    freeFreeListNode(lookupUnalloc);
                    lookupUnalloc = WordFactory.nullPointer();
                }
                // The merged node is the preceding node.
                fittingHeader = lookupPrevUnalloc;
            } else if (lookupUnalloc.isNonNull() && uncommitEnd.equal(lookupUnalloc.getStart())) {
                // The following node grows backwards to the freed start. It keeps its place in
                // both lists.
                lookupUnalloc.setStart(uncommitStart);
                lookupUnalloc.setSize(lookupUnalloc.getSize().add(uncommitSize));
                fittingHeader = lookupUnalloc;
            } else {
                // Create and insert a new node between its neighbours.
                FreeListNode node = newFreeListNode(uncommitStart, uncommitSize);
                // The new node gets both neighbours; either one may be null.
                node.setUnusedPrevious(lookupPrevUnalloc);
                node.setUnusedNext(lookupUnalloc);
                // When lookupUnalloc is the head, which includes the case where both are null on
                // an empty list, the new node becomes the head.
                if (lookupUnalloc == unusedListHead) {
                    unusedListHead = node;
                } else {
                    lookupPrevUnalloc.setUnusedNext(node);
                }
                // With no following node, only the forward link from the predecessor is needed.
                if (lookupUnalloc.isNonNull()) {
                    lookupUnalloc.setUnusedPrevious(node);
                }
                // The new node is in the unused list only; the check below decides whether it
                // becomes allocatable.
                ++unusedListLength;
                fittingHeader = node;
            }

            // Records the whole freed range as committed, so afterGarbageCollection uncommits it.
            addCommittedRange(fittingHeader, uncommitStart, uncommitEnd);

            // A node that is already lookupPrevAlloc or verifyLookupAlloc is in the allocation
            // list and is not linked again. Otherwise an allocatable node goes between those two,
            // which keeps address order.
            if (isAllocatableSize(fittingHeader.getSize()) && fittingHeader != lookupPrevAlloc && fittingHeader != verifyLookupAlloc) {
                fittingHeader.setAllocNext(verifyLookupAlloc);
                // When verifyLookupAlloc is the head (possibly null), the node becomes the new
                // head.
                if (verifyLookupAlloc == allocListHead) {
                    allocListHead = fittingHeader;
                } else {
                    lookupPrevAlloc.setAllocNext(fittingHeader);
                }
                allocListLength++;
            }
        } finally {
            // Unlocks on every path out of the try block.
            freeListLock.unlock();
        }

        // Records the size after rounding to granularity, not the requested size.
        statistics.recordFree(uncommitSize);
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void freeUnalignedChunk(PointerBase start, UnsignedWord nbytes) {
        // Goes through the same release path as aligned chunks.
        releaseChunk(start, nbytes);
    }

    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Must not allocate in this code.")
    @Override
    public void beforeGarbageCollection() {
        // Both GC hooks are meant to run only during a garbage collection.
        assert VMOperation.isGCInProgress() : "must only be called by the GC";
        // Fails when the lock is held, since the lists could then be partly updated.
        freeListLock.assertIsNotLocked("Must not be locked -- is mutator code holding the lock?");

        // The lists are checked only when VerifyHeap is set.
        if (SubstrateGCOptions.VerifyHeap.getValue()) {
            verifyFreeLists();
        }
    }

    /** Uncommits the committed parts of all unused nodes. */
    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Must not allocate in this code.")
    @Override
    public void afterGarbageCollection() {
        // Both GC hooks are meant to run only during a garbage collection.
        assert VMOperation.isGCInProgress() : "must only be called by the GC";
        freeListLock.assertIsNotLocked("Must not be locked");

        // Walking the unused list reaches every node, because allocatable nodes are on it as well.
        FreeListNode node = unusedListHead;
        while (node.isNonNull()) {
            final Pointer committedStart = node.getCommittedStart();
            if (committedStart.isNonNull()) {
                assert committedStart.aboveOrEqual(node.getStart()) && (node.getCommittedEnd().belowOrEqual(getNodeEnd(node)));
                Pointer purgeStart = committedStart;
                // Example: committed [0x13000, 0x15000) uncommits 0x2000 bytes at 0x13000.
                UnsignedWord purgeSize = node.getCommittedEnd().subtract(committedStart);
                // A failed uncommit is logged and then treated as fatal.
                int res = VirtualMemoryProvider.get().uncommit(purgeStart, purgeSize);
                if (res != 0) {
                    Log.log().string("Uncommitting ").unsigned(purgeSize).string("B of unused memory at ").hex(purgeStart).string("failed").newline();
                    VMError.shouldNotReachHere();
                }
                // Clearing the fields marks nothing committed, so the next GC skips this node
                // until a release adds to it again.
                node.setCommittedStart(WordFactory.nullPointer());
                node.setCommittedEnd(WordFactory.nullPointer());
                statistics.recordUncommit(purgeSize);
            }
            node = node.getUnusedNext();
        }

        if (SubstrateGCOptions.VerifyHeap.getValue()) {
            verifyFreeLists();
        }

        // Statistics are printed after every GC. For NoOpStatistics this does nothing.
        statistics.printStatistics();
    }

    /**
     * Runs only when VerifyHeap is set. Any violation stops the VM through VMError.guarantee.
     */
    private void verifyFreeLists() {
        /*
         * Verify that linked structures point to nodes with start address > predecessor's end
         * address and end address <= successor's start address.
         */
        int uncountedUnusedListLength = 0;
        // The last node reached in the forward walk is the starting point of the reverse walk.
        FreeListNode lastNodeUnused, nextNodeUnused, prevNodeUnused;
        lastNodeUnused = nextNodeUnused = prevNodeUnused = WordFactory.nullPointer();
        for (lastNodeUnused = unusedListHead; lastNodeUnused.isNonNull(); prevNodeUnused = lastNodeUnused, lastNodeUnused = lastNodeUnused.getUnusedNext()) {
            VMError.guarantee(lastNodeUnused.getUnusedPrevious().equal(prevNodeUnused), "Unused list previous-next node linkage must be consistent");
            // The strict comparison needs a gap between nodes, so two touching unused nodes also
            // fail this check.
            VMError.guarantee(prevNodeUnused.isNull() || lastNodeUnused.getStart().aboveThan(getNodeEnd(prevNodeUnused)), "Unused blocks must not overlap");
            uncountedUnusedListLength++;
        }
        // Compares the forward count with the stored count.
        VMError.guarantee(uncountedUnusedListLength == unusedListLength, "Number of unused list nodes must match recorded count");

        int uncountedReverseUnusedListLength = 0;
        // Walks backwards from the last node, which prevNodeUnused holds when the forward loop
        // ends.
        if (prevNodeUnused.isNonNull()) {
            // prevNodeUnused is the last node of the unused list
            nextNodeUnused = prevNodeUnused;
            uncountedReverseUnusedListLength++;
            for (prevNodeUnused = nextNodeUnused.getUnusedPrevious(); prevNodeUnused.isNonNull(); nextNodeUnused = prevNodeUnused, prevNodeUnused = prevNodeUnused.getUnusedPrevious()) {
                VMError.guarantee(prevNodeUnused.getUnusedNext().equal(nextNodeUnused), "Unused list previous-next node linkage must be consistent");
                VMError.guarantee(nextNodeUnused.getStart().aboveThan(getNodeEnd(prevNodeUnused)), "Unused blocks must not overlap");
                uncountedReverseUnusedListLength++;
            }
            // The backward walk must stop at the head.
            VMError.guarantee(nextNodeUnused == unusedListHead, "Unused list reverse iteration must terminate at list head");
        }

        // Equal forward and backward counts show that the two directions link the same nodes.
        VMError.guarantee(uncountedUnusedListLength == uncountedReverseUnusedListLength, "Number of unused list nodes must be the same for forward and reverse iteration");

        /*
         * Verify that there are no overlapping allocatable entries, and that all of them are of
         * allocatable size.
         */
        int uncountedAllocListLength = 0;
        FreeListNode lastNodeAlloc, nextNodeAlloc;
        lastNodeAlloc = nextNodeAlloc = WordFactory.nullPointer();
        // Checks address order and minimum size in the allocation list.
        for (lastNodeAlloc = allocListHead; lastNodeAlloc.isNonNull(); nextNodeAlloc = lastNodeAlloc, lastNodeAlloc = lastNodeAlloc.getAllocNext()) {
            VMError.guarantee(nextNodeAlloc.isNull() || lastNodeAlloc.getStart().aboveThan(getNodeEnd(nextNodeAlloc)), "Allocatable blocks must not overlap");
            VMError.guarantee(isAllocatableSize(lastNodeAlloc.getSize()), "Allocatable blocks must satisfy minimum allocatable size");
            uncountedAllocListLength++;
        }
        // The first allocatable node may not lie before the first unused node.
        VMError.guarantee(allocListHead.isNull() || unusedListHead.equal(allocListHead) || getNodeEnd(unusedListHead).belowOrEqual(allocListHead.getStart()),
                        "First unused block must start before first allocatable block, or be allocatable itself");
        // The allocation list can hold at most as many nodes as the unused list.
        VMError.guarantee(uncountedAllocListLength <= uncountedUnusedListLength, "Allocation list must not be longer than unused list");

        // Compares the allocation-list count with the stored count.
        VMError.guarantee(uncountedAllocListLength == allocListLength, "Number of allocation list nodes must match recorded count");
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    long getAllocListLength() {
        return allocListLength;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    long getUnusedListLength() {
        return unusedListLength;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected UnsignedWord getReservedSize() {
        return addressSpaceSize;
    }

    /**
     * Chosen once from VerboseGC when the provider is created. Allocation and free are recorded
     * outside the lock, and uncommit is recorded during GC.
     */
    private interface Statistics {
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        void recordAllocation(UnsignedWord size);

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        void recordFree(UnsignedWord size);

        /**
         * Not marked uninterruptible, because it is called only from afterGarbageCollection.
         */
        void recordUncommit(UnsignedWord size);

        void printStatistics();
    }

    /**
     * Non-static, because update reads the enclosing provider's list lengths.
     */
    private final class VerboseStatistics implements Statistics {
        /**
         * Running maximums, updated by update after every record call.
         */
        long longestAllocListLength;
        long longestUnusedListLength;
        long allocCount;
        long allocBytes;
        long freeCount;
        long freeBytes;
        long uncommitCount;
        long uncommitBytes;

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        void update() {
            // Keeps the larger of the current and the recorded length for each list.
            longestAllocListLength = getAllocListLength() > longestAllocListLength ? getAllocListLength() : longestAllocListLength;
            longestUnusedListLength = getUnusedListLength() > longestUnusedListLength ? getUnusedListLength() : longestUnusedListLength;
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        @Override
        public void recordAllocation(UnsignedWord size) {
            ++allocCount;
            // rawValue treats the unsigned size as a long. The totals are only added to, never
            // reset.
            allocBytes += size.rawValue();
            update();
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        @Override
        public void recordFree(UnsignedWord size) {
            ++freeCount;
            freeBytes += size.rawValue();
            update();
        }

        @Override
        public void recordUncommit(UnsignedWord size) {
            ++uncommitCount;
            uncommitBytes += size.rawValue();
            update();
        }

        @Override
        public void printStatistics() {
            // Totals are shown in whole kilobytes, so 1536 bytes print as 1K.
            Log.log().string("EnterpriseAddressRangeCommittedMemoryProvider: ")
                            .unsigned(allocCount).string(" allocs for a total of ").unsigned(allocBytes / 1024).string("K and ")
                            .unsigned(freeCount).string(" frees for a total of ").unsigned(freeBytes / 1024).string("K and ")
                            .unsigned(uncommitCount).string(" uncommits for a total of ").unsigned(uncommitBytes / 1024).string("K and ")
                            .string("an alloc list length of ").unsigned(getAllocListLength()).string(" (longest was ").unsigned(longestAllocListLength).string(") and ")
                            .string("an unused list length of ").unsigned(getUnusedListLength()).string(" (longest was ").unsigned(longestUnusedListLength).string(") ").newline();
        }
    }

    /**
     * Chosen when VerboseGC is off. Every method does nothing.
     */
    private static final class NoOpStatistics implements Statistics {
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        @Override
        public void recordAllocation(UnsignedWord size) {
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        @Override
        public void recordFree(UnsignedWord size) {
        }

        @Override
        public void recordUncommit(UnsignedWord size) {
        }

        @Override
        public void printStatistics() {
        }
    }
}
