// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto;

public class ObjectScanner {
    public static class OtherReason extends ScanReason {
        /** A field scanned again after its value changed late in the build. */
        public static final OtherReason LATE_SCAN = new OtherReason();
    }

    public static class ScanReason {
    }
}
