package com.oracle.svm.enterprise.gc.g1;

/** The bits of a G1 object header beside the hub. */
public final class G1HeaderLayout {
    /** The age of an object, as G1 counts it in the header: four bits, up to 15 collections. */
    private static final int AGE_BITS = 4;

    private G1HeaderLayout() {
    }

    public static int getAgeBitCount() {
        // A mask of this width is (1 << 4) - 1 = 15.
        return AGE_BITS;
    }
}
