// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.os;

import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

public class VirtualMemoryProvider {

    public static VirtualMemoryProvider get() {
        return null;
    }

    public void free(Pointer arg0, UnsignedWord arg1) {
    }

    public Object protect(Pointer arg0, UnsignedWord arg1, int arg2) {
        return null;
    }
}
