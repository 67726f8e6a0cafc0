// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.hub;

import org.graalvm.word.UnsignedWord;

public class LayoutEncoding {

    public static boolean isHybrid(int arg0) {
        return false;
    }

    public static Object isPrimitiveArray(Object arg0) {
        return null;
    }
    public static Object getArrayBaseOffset(int arg0) { return null; }

    public static UnsignedWord getPureInstanceAllocationSize(Object arg0) {
        return null;
    }
}
