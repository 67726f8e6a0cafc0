// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.pltgot;

import org.graalvm.word.UnsignedWord;

import org.graalvm.word.Pointer;

public class GOTAccess {

    public static int getGOTEntryOffsetFromHeapRegister(int arg0) {
        // Always 0 here, while the real offset differs for each entry.
        return 0;
    }

    public static void writeToGOTEntry(int arg0, Pointer arg1) {
    }

    public static UnsignedWord readFromGOTEntry(Object arg0) {
        return null;
    }
}
