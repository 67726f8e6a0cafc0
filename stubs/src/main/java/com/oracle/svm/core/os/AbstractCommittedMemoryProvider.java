// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.os;

import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;

import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.UnsignedWord;
import com.oracle.svm.core.IsolateArguments;

/** A provider that sets the heap's memory up when an isolate starts and gives it back at its end. */
public abstract class AbstractCommittedMemoryProvider extends CommittedMemoryProvider {
    /** The size of the address space reserved for the heap. */
    protected UnsignedWord reservedSpaceSize;

    /** Reserves the heap of the isolate being created and stores its base; 0 or an error code. */
    public int initialize(WordPointer heapBasePointer, IsolateArguments arguments) {
        throw new UnsupportedOperationException("the heap's memory exists only in a built image");
    }

    /** Releases what {@link #initialize} reserved; 0 or an error code. */
    public int tearDown() {
        throw new UnsupportedOperationException("the heap's memory exists only in a built image");
    }

    @Override
    public UnsignedWord getGranularity() {
        return VirtualMemoryProvider.get().getGranularity();
    }

    protected int reserveHeapMemory(UnsignedWord reservedHeap, UnsignedWord alignment, IsolateArguments arguments, WordPointer beginOut) {
        return 0;
    }

    protected void freeOnInitializeError(Pointer heapBegin, UnsignedWord heapReserved) {
    }

    protected int unmapAddressSpace(PointerBase heapBase) {
        return 0;
    }
}
