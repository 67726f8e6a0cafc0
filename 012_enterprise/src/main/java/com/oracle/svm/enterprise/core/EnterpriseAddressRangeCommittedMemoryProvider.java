/*
 * Extends the address-range committed memory provider in two ways: the heap reservation can begin
 * with an auxiliary image area, and each free-list node tracks which part of its own address range
 * is still committed. At isolate startup, getCollectedHeapBegin places an optional auxiliary image
 * and an optional reserved span after the image heap, then reports where the collected heap
 * begins. Split, merge, trim and uncommit keep each node's committed start/end span inside the
 * node through commitRange. uncommitUnusedMemory0 later walks the unused list and releases every
 * recorded span. ProviderHelper exposes these internal operations to outside static callers.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.IsolateArgumentAccess;
import com.oracle.svm.core.IsolateArgumentParser;
import com.oracle.svm.core.IsolateArguments;
import com.oracle.svm.core.SubstrateGCOptions;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.genscavenge.AddressRangeCommittedMemoryProvider;
import com.oracle.svm.core.graal.stackvalue.UnsafeStackValue;
import com.oracle.svm.core.heap.OutOfMemoryUtil;
import com.oracle.svm.core.log.Log;
import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.core.util.PointerUtils;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageLoader;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageProvider;

import jdk.graal.compiler.word.Word;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.struct.RawField;
import org.graalvm.nativeimage.c.struct.RawStructure;
import org.graalvm.nativeimage.c.struct.SizeOf;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

public class EnterpriseAddressRangeCommittedMemoryProvider extends AddressRangeCommittedMemoryProvider {
    /**
     * Preallocated errors, reported only when chunk allocation fails with status 1 while
     * compressed references are enabled; the message suggests rebuilding without them.
     */
    @SuppressWarnings("serial") private static final OutOfMemoryError alignedExhaustedError = new OutOfMemoryError(
                    "Could not allocate an aligned heap chunk because the heap address space is exhausted. Consider re-building the image with compressed references disabled ('-H:-UseCompressedReferences').");
    @SuppressWarnings("serial") private static final OutOfMemoryError unalignedExhaustedError = new OutOfMemoryError(
                    "Could not allocate an unaligned heap chunk because the heap address space is exhausted. Consider re-building the image with compressed references disabled ('-H:-UseCompressedReferences').");

    /**
     * Instances are built only at image build time.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public EnterpriseAddressRangeCommittedMemoryProvider() {
    }

    /**
     * Returns 0 and writes the collected-heap start into resultStart, or returns a nonzero status
     * with resultStart untouched. For example, with chunkStart 0x100000, chunkSize 0x1000000,
     * heapStart 0x123400 and granularity 0x10000: auxBase is 0x130000 and availableBytes is
     * 0x1000000 - 0x30000 = 0xFD0000.
     */
    @Uninterruptible(reason = "Still being initialized.")
    protected int getCollectedHeapBegin(IsolateArguments arguments, Pointer chunkStart, UnsignedWord chunkSize, Pointer heapStart, WordPointer resultStart) {
        // The auxiliary image starts at the first granularity-aligned address after heapStart.
        Pointer auxBase = PointerUtils.roundUp(heapStart, getGranularity());
        UnsignedWord availableBytes = chunkSize.subtract(auxBase.subtract(chunkStart));

        // A zero runtime value falls back to the reserved size from EnterpriseCoreOptions, so zero
        // means "not given" rather than "no reservation".
        UnsignedWord auxImageReservedBytes = Word.unsigned(IsolateArgumentAccess.readLong(arguments, IsolateArgumentParser.getOptionIndex(EnterpriseCoreOptions.AuxiliaryImageBytes)));
        if (auxImageReservedBytes.equal(Word.zero())) {
            auxImageReservedBytes = EnterpriseCoreOptions.getReservedAuxiliaryImageBytes();
        }
        // A nonzero reservation both caps what the loader may use and must itself fit into the
        // bytes left after auxBase. Otherwise status 17 is returned before anything is loaded.
        if (auxImageReservedBytes.aboveThan(0)) {
            if (auxImageReservedBytes.aboveThan(availableBytes)) {
                // The reserved space does not fit into the remaining address space.
                return 17;
            }
            // The auxiliary image must fit into the reserved space.
            availableBytes = auxImageReservedBytes;
        }

        // With neither a path nor a reservation, the result is heapStart rounded up to
        // granularity, which equals auxBase.
        Pointer auxImageEnd = heapStart;
        int auxOptionIndex = IsolateArgumentParser.getOptionIndex(EnterpriseCoreOptions.AuxiliaryImagePath);
        CCharPointer auxImagePath = IsolateArgumentAccess.readCCharPointer(arguments, auxOptionIndex);
        if (auxImagePath.isNonNull()) {
            WordPointer auxFirstImageHeap = StackValue.get(WordPointer.class);
            WordPointer auxLastImageHeap = StackValue.get(WordPointer.class);
            // The loader maps the image at auxBase within the availableBytes budget and fills both
            // out-slots. Any nonzero status is passed straight back to the caller.
            int status = AuxiliaryImageProvider.get().loadAuxiliaryImage(auxBase, availableBytes, auxImagePath, auxFirstImageHeap, auxLastImageHeap);
            if (status != 0) {
                return status;
            }
            auxImageEnd = auxLastImageHeap.read();
        }
        // A reservation overrides the loaded image's end. For example, with a reservation of
        // 0x400000 and auxBase 0x130000, the collected heap begins at 0x530000 no matter how small
        // the image is.
        if (auxImageReservedBytes.aboveThan(0)) {
            // The collected heap starts after the whole reserved space.
            AuxiliaryImageLoader.setAuxImageReservedSpace(auxBase, auxImageReservedBytes);
            auxImageEnd = auxBase.add(auxImageReservedBytes);
        }
        // Rounding keeps the collected heap start a multiple of the granularity, which commitRange
        // asserts for every committed span.
        resultStart.write(PointerUtils.roundUp(auxImageEnd, getGranularity()));
        return 0;
    }

    @Override
    @Uninterruptible(reason = "Still being initialized.")
    protected Pointer reserveHeapMemory0(UnsignedWord size, UnsignedWord alignment, IsolateArguments arguments) {
        // A registered HeapReserver singleton takes over the reservation entirely; otherwise the
        // inherited reservation path is used.
        if (ImageSingletons.contains(HeapReserver.class)) {
            return HeapReserver.singleton().reserve(size, alignment);
        } else {
            return super.reserveHeapMemory0(size, alignment, arguments);
        }
    }

    /**
     * The size includes the two committed-span fields, so nodes are laid out as
     * EnterpriseFreeListNode, which asEnterpriseNode depends on.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected UnsignedWord sizeOfFreeListNode() {
        return SizeOf.unsigned(EnterpriseFreeListNode.class);
    }

    /**
     * Always reports true, unconditionally.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public boolean areUnalignedChunksZeroed() {
        return true;
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected OutOfMemoryError reportAlignedChunkAllocationFailed(int status) {
        // Only status 1 with compressed references gets the specific message; every other status
        // is delegated. Both branches throw, so the declared return value exists only so callers
        // can write throw.
        if (EnterpriseCoreOptions.useCompressedReferences() && status == 1) {
            throw OutOfMemoryUtil.reportOutOfMemoryError(alignedExhaustedError);
        }
        throw super.reportAlignedChunkAllocationFailed(status);
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected OutOfMemoryError reportUnalignedChunkAllocationFailed(int status) {
        if (EnterpriseCoreOptions.useCompressedReferences() && status == 1) {
            throw OutOfMemoryUtil.reportOutOfMemoryError(unalignedExhaustedError);
        }
        throw super.reportUnalignedChunkAllocationFailed(status);
    }

    /**
     * No memory is released here. The range is recorded in the node's committed span, and
     * uncommitUnusedMemory0 later releases it.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void uncommit(FreeListNode node, Pointer start, UnsignedWord nbytes) {
        commitRange(asEnterpriseNode(node), start, start.add(nbytes));
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected FreeListNode createNodeWhenSplitting(FreeListNode node, Pointer start, UnsignedWord nbytes) {
        FreeListNode result = super.createNodeWhenSplitting(node, start, nbytes);

        // A new node never has any committed memory. But the committed memory of the existing node
        // may be partially contained in the new node's address range and therefore we need to mark
        // that range as committed in the new node.
        commitRange(asEnterpriseNode(result), asEnterpriseNode(node).getCommittedStart(), asEnterpriseNode(node).getCommittedEnd());
        return result;
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void mergeNodes(FreeListNode node, FreeListNode otherNode) {
        // The span becomes the hull of both spans. For example, [A,B) merged with [C,D), where B <
        // C, gives [A,D), including the gap between them.
        super.mergeNodes(node, otherNode);
        // The merged node also covers the committed memory of the other node.
        commitRange(asEnterpriseNode(node), asEnterpriseNode(otherNode).getCommittedStart(), asEnterpriseNode(otherNode).getCommittedEnd());
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void trimBounds(FreeListNode node, Pointer start, UnsignedWord nbytes) {
        // Trimming can shrink the node below its old committed span, so the span is re-clipped to
        // the new bounds.
        super.trimBounds(node, start, nbytes);
        // The committed memory of a node must not affect state outside of it.
        uncommitNode(asEnterpriseNode(node));
    }

    /**
     * Marks the intersection of the given node's address range and the given address range as
     * committed.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private void commitRange(EnterpriseFreeListNode node, Pointer commitStart, Pointer commitEnd) {
        // A null start with a null end is the encoding for "nothing committed"; the two halves
        // must never disagree.
        assert node.getCommittedStart().isNull() == node.getCommittedEnd().isNull();
        assert commitStart.isNull() == commitEnd.isNull();
        if (commitStart.isNull()) {
            return;
        }

        // Committed spans lie inside the collected heap and are granularity-aligned, non-empty,
        // and no larger than the heap.
        assert commitStart.aboveOrEqual(collectedHeapBegin);
        assert commitStart.belowThan(commitEnd);
        assert PointerUtils.isAMultiple(commitStart, getGranularity());
        assert PointerUtils.isAMultiple(commitEnd, getGranularity());
        assert commitEnd.subtract(commitStart).belowOrEqual(collectedHeapSize);

        // getNodeEnd is derived from the node's start and size, so the node's bounds must already
        // be updated before this call.
        Pointer nodeEnd = getNodeEnd(node);
        if (commitStart.aboveOrEqual(nodeEnd) || commitEnd.belowOrEqual(node.getStart())) {
            // The node's address range and the committed range do not overlap.
            return;
        }

        // Ensure that the committed range is a subset of the node's address range.
        commitStart = PointerUtils.max(commitStart, node.getStart());
        commitEnd = PointerUtils.min(commitEnd, nodeEnd);

        // The span only ever grows, to the hull of the old and new ranges. For example, node
        // [0x10000,0x50000) with span [0x20000,0x30000), committing [0x40000,0x60000), clips to
        // [0x40000,0x50000) and yields span [0x20000,0x50000).
        if (node.getCommittedStart().isNull() || commitStart.belowThan(node.getCommittedStart())) {
            node.setCommittedStart(commitStart);
        }
        if (node.getCommittedEnd().isNull() || commitEnd.aboveThan(node.getCommittedEnd())) {
            node.setCommittedEnd(commitEnd);
        }
    }

    /**
     * Only adjusts bookkeeping: no memory is released, and the span is reduced to its overlap with
     * the node's current range, or to null if none.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private void uncommitNode(EnterpriseFreeListNode node) {
        Pointer committedStart = node.getCommittedStart();
        Pointer committedEnd = node.getCommittedEnd();

        if (committedStart.isNonNull()) {
            /*
             * Clear the committed range and then mark again only the part of it that overlaps
             * with the node's current address range.
             */
            node.setCommittedStart(Word.nullPointer());
            node.setCommittedEnd(Word.nullPointer());
            commitRange(node, committedStart, committedEnd);
        }
    }

    /**
     * Unlike most methods here, this one is not marked uninterruptible. It visits only nodes on
     * the unused list, following getUnusedNext.
     */
    protected void uncommitUnusedMemory0() {
        FreeListNode current = unusedListHead;
        while (current.isNonNull()) {
            EnterpriseFreeListNode node = asEnterpriseNode(current);

            Pointer committedStart = node.getCommittedStart();
            if (committedStart.isNonNull()) {
                // Ensure that the committed state is sane.
                assert committedStart.aboveOrEqual(node.getStart()) && node.getCommittedEnd().belowOrEqual(getNodeEnd(node));

                // The byte count is the span length; it is never zero, because commitRange
                // requires start below end.
                Pointer size = node.getCommittedEnd().subtract(committedStart);
                // A failed uncommit is fatal: the range and node bounds are logged first, then the
                // VM stops.
                if (VirtualMemoryProvider.get().uncommit(committedStart, size) != 0) {
                    Log.log().string("Uncommitting ").unsigned(size)
                                    .string(" bytes of unused memory at ").hex(committedStart)
                                    .string(" failed. nodeStart=").zhex(node.getStart())
                                    .string(", nodeEnd=").zhex(getNodeEnd(node)).newline();
                    throw VMError.shouldNotReachHere("Uncommitting memory failed.");
                }

                // Mark memory which is unused from now on as uncommitted.
                node.setCommittedStart(Word.nullPointer());
                node.setCommittedEnd(Word.nullPointer());
            }

            current = current.getUnusedNext();
        }

        // Heap verification runs after every node has been processed, and only if it is enabled.
        if (SubstrateGCOptions.VerifyHeap.getValue()) {
            verifyFreeList();
        }
    }

    /**
     * Reinterprets the node memory with the extended layout that includes the committed-span
     * fields.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static EnterpriseFreeListNode asEnterpriseNode(FreeListNode node) {
        return (EnterpriseFreeListNode) node;
    }

    /**
     * Appends a committed-span pair to each free-list node; both fields null means the node holds
     * no committed memory.
     */
    @RawStructure
    protected interface EnterpriseFreeListNode extends FreeListNode {
        @RawField
        Pointer getCommittedStart();

        @RawField
        void setCommittedStart(Pointer value);

        @RawField
        Pointer getCommittedEnd();

        @RawField
        void setCommittedEnd(Pointer value);
    }

    /**
     * Static entry points that reach protected and private provider state from outside the class.
     */
    public static final class ProviderHelper {

        public static void initializeFields(EnterpriseAddressRangeCommittedMemoryProvider provider, Pointer start, UnsignedWord size, Pointer firstFreeAlignedChunk) {
            provider.initializeFields(start, size, firstFreeAlignedChunk);
        }

        public static void verifyInitialFreeList(EnterpriseAddressRangeCommittedMemoryProvider provider) {
            // Expected state right after initialization: one node, on both lists, covering exactly
            // the collected heap, with nothing committed.
            VMError.guarantee(provider.unusedListCount == 1, "more than one unused node");
            VMError.guarantee(provider.allocListCount == 1, "more than one alloc node");
            VMError.guarantee(provider.allocListHead == provider.unusedListHead, "different nodes");
            VMError.guarantee(provider.unusedListHead.getStart().equal(provider.collectedHeapBegin), "begin is incorrect");
            VMError.guarantee(provider.unusedListHead.getSize().equal(provider.collectedHeapSize), "size is incorrect");
            VMError.guarantee(asEnterpriseNode(provider.unusedListHead).getCommittedStart().isNull(), "committed start is incorrect");
            VMError.guarantee(asEnterpriseNode(provider.unusedListHead).getCommittedEnd().isNull(), "committed end is incorrect");
        }

        /**
         * Expected state once the whole address space is handed out: both lists are empty with
         * null heads.
         */
        public static void verifyEmptyFreeLists(EnterpriseAddressRangeCommittedMemoryProvider provider) {
            VMError.guarantee(provider.unusedListCount == 0, "there must not be any nodes left");
            VMError.guarantee(provider.allocListCount == 0, "there must not be any nodes left");

            VMError.guarantee(provider.allocListHead.isNull(), "must be null");
            VMError.guarantee(provider.unusedListHead.isNull(), "must be null");
        }

        public static Pointer allocateHeapAddressSpace(EnterpriseAddressRangeCommittedMemoryProvider provider, UnsignedWord size, UnsignedWord alignment) {
            // The provider writes the allocated start into this stack slot, which is then read and
            // returned.
            WordPointer result = UnsafeStackValue.get(WordPointer.class);
            provider.allocateInHeapAddressSpace(size, alignment, result);
            return result.read();
        }

        public static void freeHeapAddressSpace(EnterpriseAddressRangeCommittedMemoryProvider provider, Pointer start, UnsignedWord size) {
            provider.freeInHeapAddressSpace(start, size);
        }

        /**
         * Releases the committed spans of all nodes currently on the unused list.
         */
        public static void uncommitUnusedMemory(EnterpriseAddressRangeCommittedMemoryProvider provider) {
            provider.uncommitUnusedMemory0();
        }
    }
}
