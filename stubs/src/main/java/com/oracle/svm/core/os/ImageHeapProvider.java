// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.os;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/** Places the image heap in the address space reserved for an isolate's heap. */
public interface ImageHeapProvider {

    static ImageHeapProvider get() {
        return ImageSingletons.lookup(ImageHeapProvider.class);
    }

    /** Maps the image heap into the reserved space and stores the heap base; 0 or an error code. */
    int initialize(Pointer reservedAddressSpace, UnsignedWord reservedSize, WordPointer basePointer, WordPointer endPointer);
}
