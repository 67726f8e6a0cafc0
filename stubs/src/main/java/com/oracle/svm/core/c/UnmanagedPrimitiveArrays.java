// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c;

import com.oracle.svm.core.nmt.NmtCategory;

public class UnmanagedPrimitiveArrays {

    public static void copyFromHeap(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
    }

    public static void compareOrCopyToHeap(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
    }

    public static void untrackUnmanagedArray(Object arg0) {
    }

    public static void releaseUnmanagedArray(Object arg0) {
    }

    public static Object getAddressOf(Object arg0, Object arg1, int arg2) {
        return null;
    }

    /**
     * Returns null here; the real method allocates the array in native memory.
     */
    public static UnmanagedPrimitiveArray createArray(int arg0, Object arg1, NmtCategory arg2) {
        return null;
    }
}
