// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.stackvalue;

public class UnsafeStackValue {

    /** Memory of that size on the stack frame; it exists only in a built image. */
    public static <T extends org.graalvm.word.PointerBase> T get(int arg0) {
        throw new UnsupportedOperationException("stack values exist only in a built image");
    }

    /** Memory for a value of the type on the stack frame; it exists only in a built image. */
    public static <T extends org.graalvm.word.PointerBase> T get(Class<T> type) {
        throw new UnsupportedOperationException("stack values exist only in a built image");
    }
}
