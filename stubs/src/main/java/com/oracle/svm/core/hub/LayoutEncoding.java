// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.hub;

import org.graalvm.word.UnsignedWord;

public class LayoutEncoding {

    /**
     * Always false here, though the image has hybrid layouts.
     */
    public static boolean isHybrid(int arg0) {
        return false;
    }

    /** Layout encodings are the image's own: a plain JVM cannot read them. */
    private static UnsupportedOperationException imageOnly() {
        return new UnsupportedOperationException("layout encodings exist only in a built image");
    }

    public static boolean isPrimitiveArray(int encoding) {
        throw imageOnly();
    }

    public static boolean isInstance(int encoding) {
        throw imageOnly();
    }

    public static UnsignedWord getSizeFromObject(Object obj) {
        throw imageOnly();
    }

    public static boolean isArray(int encoding) {
        throw imageOnly();
    }

    /** The first address after the object. */
    public static org.graalvm.word.Pointer getObjectEnd(Object obj) {
        throw imageOnly();
    }

    public static UnsignedWord getInstanceSize(int encoding) {
        throw imageOnly();
    }

    public static UnsignedWord getArrayBaseOffset(int encoding) {
        throw imageOnly();
    }

    /** The offset of the array element at the index from the start of the array. */
    public static UnsignedWord getArrayElementOffset(int encoding, int index) {
        throw imageOnly();
    }

    /** The size of one array element. */
    public static int getArrayIndexScale(int encoding) {
        throw imageOnly();
    }

    public static UnsignedWord getPureInstanceAllocationSize(int encoding) {
        throw imageOnly();
    }

    public static UnsignedWord getArrayAllocationSize(int encoding, int length) {
        throw imageOnly();
    }

    public static org.graalvm.word.Pointer getObjectEndInGC(Object obj) {
        throw imageOnly();
    }
}
