// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.memory;

import com.oracle.svm.core.nmt.NmtCategory;

public class NativeMemory {

    public static Object malloc(int arg0, NmtCategory arg1) {
        return null;
    }

    public static void free(Object arg0) {
    }
}
