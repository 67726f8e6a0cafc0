// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c;

public class NonmovableArrays {
    /**
     * These give null in this stub; the builder's return a heap copy of the array.
     */
    public static byte[] heapCopyOfByteArray(Object arg0) { return null; }
    public static <T> T[] heapCopyOfObjectArray(Object arg0) { return null; }
    public static int[] heapCopyOfIntArray(Object arg0) { return null; }

    /** A nonmovable array that views an array of the image heap, which never moves. */
    public static <T extends NonmovableArray<?>> T fromImageHeap(Object array) {
        throw new UnsupportedOperationException("nonmovable arrays exist only in a built image");
    }

    /** The address of the first element; such arrays exist only in a built image. */
    public static <T extends org.graalvm.word.PointerBase> T getArrayBase(NonmovableArray<?> array) {
        throw new UnsupportedOperationException("nonmovable arrays exist only in a built image");
    }

    public static <T extends org.graalvm.word.PointerBase> T addressOf(NonmovableArray<?> array, int index) {
        throw new UnsupportedOperationException("nonmovable arrays exist only in a built image");
    }
}
