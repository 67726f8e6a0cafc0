// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

public class StackValue {

    /** Memory for a value of the type on the stack frame; it exists only in a built image. */
    public static <T> T get(Class<T> type) {
        throw new UnsupportedOperationException("stack values exist only in a built image");
    }

    /** Memory of the size on the stack frame; it exists only in a built image. */
    public static <T> T get(int size) {
        throw new UnsupportedOperationException("stack values exist only in a built image");
    }
}
