package com.oracle.svm.enterprise.core.auximage;

import org.graalvm.word.Pointer;

/** The address range that the loaded auxiliary image occupies; null pointers when none is loaded. */
public final class AuxiliaryImageRegions {
    private static Pointer regionStart;
    private static Pointer regionEnd;

    private AuxiliaryImageRegions() {
    }

    public static void updateRegion(Pointer start, Pointer end) {
        regionStart = start;
        regionEnd = end;
    }
}
