package com.oracle.svm.enterprise.core.auximage;

import org.graalvm.word.Pointer;

/** The address range that the loaded auxiliary image occupies; null pointers when none is loaded. */
public final class AuxiliaryImageRegions {
    private static Pointer regionStart;
    private static Pointer regionEnd;

    private AuxiliaryImageRegions() {
    }

    /**
     * A null start marks that no image is loaded; end is then never read.
     */
    public static void updateRegion(Pointer start, Pointer end) {
        regionStart = start;
        regionEnd = end;
    }

    /** Whether an auxiliary image is loaded. */
    public static boolean isLoaded() {
        return regionStart.isNonNull();
    }

    /** Whether the address lies in the loaded auxiliary image. */
    public static boolean contains(Pointer address) {
        // Half-open: regionEnd itself is outside. With no image loaded, this is false and no
        // addresses are compared.
        return isLoaded() && address.aboveOrEqual(regionStart) && address.belowThan(regionEnd);
    }
}
