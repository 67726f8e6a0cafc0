// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.genscavenge;

import org.graalvm.nativeimage.c.struct.RawField;
import org.graalvm.nativeimage.c.struct.RawStructure;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;

import com.oracle.svm.core.IsolateArguments;
import com.oracle.svm.core.heap.OutOfMemoryUtil;
import com.oracle.svm.core.os.AbstractCommittedMemoryProvider;
import com.oracle.svm.core.os.VirtualMemoryProvider;

/**
 * Reserves one address range for the collected heap and hands out its chunks from free lists of
 * nodes: the unused list holds every free range, the alloc list those big enough for a chunk.
 */
public class AddressRangeCommittedMemoryProvider extends AbstractCommittedMemoryProvider {
    protected Pointer collectedHeapBegin;
    protected UnsignedWord collectedHeapSize;
    protected FreeListNode unusedListHead;
    protected int unusedListCount;
    protected FreeListNode allocListHead;
    protected int allocListCount;

    /** A free range of the heap's address space, kept in native memory. */
    @RawStructure
    protected interface FreeListNode extends PointerBase {
        @RawField
        Pointer getStart();

        @RawField
        UnsignedWord getSize();

        @RawField
        FreeListNode getUnusedNext();
    }

    /**
     * Keeps only the heap's bounds: firstFreeAlignedChunk is ignored, and both free lists stay
     * empty with counts of zero.
     */
    protected void initializeFields(Pointer start, UnsignedWord size, Pointer firstFreeAlignedChunk) {
        collectedHeapBegin = start;
        collectedHeapSize = size;
    }

    protected Pointer reserveHeapMemory0(UnsignedWord size, UnsignedWord alignment, IsolateArguments arguments) {
        return VirtualMemoryProvider.get().reserve(size, alignment, false);
    }

    protected Pointer getNodeEnd(FreeListNode node) {
        return node.getStart().add(node.getSize());
    }

    protected OutOfMemoryError reportAlignedChunkAllocationFailed(int status) {
        return OutOfMemoryUtil.reportOutOfMemoryError(new OutOfMemoryError("Could not allocate an aligned heap chunk (status " + status + ")."));
    }

    protected OutOfMemoryError reportUnalignedChunkAllocationFailed(int status) {
        return OutOfMemoryUtil.reportOutOfMemoryError(new OutOfMemoryError("Could not allocate an unaligned heap chunk (status " + status + ")."));
    }

    /**
     * Throws here, while in a built image it takes a range from the heap's reserved address space
     * and writes the range's start into result.
     */
    protected int allocateInHeapAddressSpace(UnsignedWord size, UnsignedWord alignment, WordPointer result) {
        throw new UnsupportedOperationException("the heap's memory exists only in a built image");
    }

    protected void freeInHeapAddressSpace(Pointer start, UnsignedWord size) {
        throw new UnsupportedOperationException("the heap's memory exists only in a built image");
    }

    protected FreeListNode createNodeWhenSplitting(FreeListNode node, Pointer start, UnsignedWord nbytes) {
        throw new UnsupportedOperationException("the heap's memory exists only in a built image");
    }

    protected void mergeNodes(FreeListNode node, FreeListNode otherNode) {
        throw new UnsupportedOperationException("the heap's memory exists only in a built image");
    }

    protected void trimBounds(FreeListNode node, Pointer start, UnsignedWord nbytes) {
        throw new UnsupportedOperationException("the heap's memory exists only in a built image");
    }

    protected void verifyFreeList() {
        throw new UnsupportedOperationException("the heap's memory exists only in a built image");
    }
}
