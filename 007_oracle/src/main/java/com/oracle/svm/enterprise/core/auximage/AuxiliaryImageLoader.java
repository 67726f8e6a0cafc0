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
}
