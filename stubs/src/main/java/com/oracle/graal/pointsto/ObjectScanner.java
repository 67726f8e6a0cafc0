// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto;

public class ObjectScanner {
    public static class OtherReason {
    }

    public static class ScanReason {
    }
}
