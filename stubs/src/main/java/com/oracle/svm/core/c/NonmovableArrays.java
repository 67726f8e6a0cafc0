// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c;

public class NonmovableArrays {
    public static byte[] heapCopyOfByteArray(Object arg0) { return null; }
    public static Object[] heapCopyOfObjectArray(Object arg0) { return null; }
    public static int[] heapCopyOfIntArray(Object arg0) { return null; }
}
