package com.oracle.svm.enterprise.core.auximage;

import org.graalvm.nativeimage.c.struct.RawStructure;
import org.graalvm.word.PointerBase;

/**
 * The header of an auxiliary image file: one word each, in this order. The loader reads the
 * fields at their offsets before the file is mapped.
 */
@RawStructure
public interface AuxiliaryImageHeader extends PointerBase {

    /** Offset of the word that holds the distance from the image heap to the auxiliary image. */
    static int offsetOfImageHeapToAuxImageOffset() {
        // The fields are 8 bytes apart, one 64-bit word each, at 0, 8 and 16.
        return 0;
    }

    /** Offset of the word that holds the id of the image the auxiliary image was made in. */
    static int offsetOfPrimaryImageId() {
        return 8;
    }

    /** Offset of the word that holds the distance from the image heap to the auxiliary image's state. */
    static int offsetOfImageHeapToOriginObjectOffset() {
        // The loader reads these raw offsets, so changing any value changes the file layout it
        // expects.
        return 16;
    }
}
