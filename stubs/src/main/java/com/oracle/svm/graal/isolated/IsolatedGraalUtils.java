// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.isolated;

public class IsolatedGraalUtils {

    /** Isolates exist only in a built image. */
    public static com.oracle.svm.core.graal.isolated.CompilerIsolateThread createCompilationIsolate() {
        throw new UnsupportedOperationException("Compiler isolates exist only in a built image.");
    }

    /** The length of the array, or -1 for no array. */
    public static int getNullableArrayLength(Object[] array) {
        return array == null ? -1 : array.length;
    }
}
