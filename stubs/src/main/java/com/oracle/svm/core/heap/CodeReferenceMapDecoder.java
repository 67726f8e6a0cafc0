// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import com.oracle.svm.core.c.NonmovableArray;

import org.graalvm.word.PointerBase;

/** Reads the maps that say where compiled code and frames hold object references. */
public final class CodeReferenceMapDecoder {
    private CodeReferenceMapDecoder() {
    }

    /**
     * Hands the visitor each reference that the map at {@code referenceMapIndex} of the encoding
     * places relative to {@code baseAddress}; false once the visitor stopped the walk.
     */
    public static boolean walkOffsetsFromPointer(PointerBase baseAddress, NonmovableArray<Byte> referenceMapEncoding, long referenceMapIndex, ObjectReferenceVisitor visitor,
                    Object holderObject) {
        throw new UnsupportedOperationException("reference maps exist only in a built image");
    }
}
