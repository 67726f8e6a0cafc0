package com.oracle.svm.enterprise.core.auximage;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/**
 * Maps an auxiliary image file into the address range reserved for it, and unmaps it again. The
 * platform's loader is the image singleton of this type.
 */
public interface AuxiliaryImageLoader {

    /**
     * Maps the image at path into the region, writes the start and end of the mapping to startOut
     * and endOut, and returns 0, or an error code.
     */
    int load(Pointer regionStart, UnsignedWord regionSize, CCharPointer path, WordPointer startOut, WordPointer endOut);

    /** Unmaps the image between start and end, and returns the result of the uncommit. */
    int unload(Pointer start, Pointer end);

    /** Records where the space reserved for auxiliary images in the heap's address range begins, and its size. */
    static void setAuxImageReservedSpace(Pointer start, UnsignedWord size) {
        ReservedSpace.start = start;
        ReservedSpace.size = size;
    }

    /** The space reserved for auxiliary images, once the heap's address range is reserved. */
    final class ReservedSpace {
        static Pointer start;
        static UnsignedWord size;

        private ReservedSpace() {
        }
    }
}
