// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.longemulation;

/**
 * A 64-bit integer as two 32-bit halves, for the JavaScript back end, which has no 64-bit integer
 * type. The compiler calls these methods by name in place of the long operations.
 */
public final class Long64 {
    final int low;
    final int high;

    private Long64(int low, int high) {
        this.low = low;
        this.high = high;
    }

    public static int lowBits(Long64 value) {
        return value.low;
    }

    public static int highBits(Long64 value) {
        return value.high;
    }

    public static Long64 fromTwoInt(int low, int high) {
        return new Long64(low, high);
    }

    /** -1, 0 or 1 as the signed values compare. */
    public static int compare(Long64 x, Long64 y) {
        return Long.compare(((long) x.high << 32) | (x.low & 0xFFFFFFFFL), ((long) y.high << 32) | (y.low & 0xFFFFFFFFL));
    }
}
