// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

import jdk.graal.compiler.core.common.CompressEncoding;

/** How the image reads and writes object references, compressed or not. */
public interface ReferenceAccess {
    static ReferenceAccess singleton() {
        return ImageSingletons.lookup(ReferenceAccess.class);
    }

    /** The object that a compressed reference denotes. */
    Object uncompressReference(UnsignedWord ref);

    /** How references are compressed: base and shift. */
    CompressEncoding getCompressEncoding();

    /** The size of the address space that compressed references can reach. */
    default UnsignedWord getAddressSpaceSize() {
        throw new UnsupportedOperationException("references are encoded only in a built image");
    }

    /** The object that the reference stored at the address denotes, compressed or not. */
    default Object readObjectAt(Pointer address, boolean compressed) {
        throw new UnsupportedOperationException("references are encoded only in a built image");
    }

    /** Whether references are stored compressed. */
    default boolean haveCompressedReferences() {
        return getCompressEncoding().hasBase() || getCompressEncoding().getShift() != 0;
    }
}
