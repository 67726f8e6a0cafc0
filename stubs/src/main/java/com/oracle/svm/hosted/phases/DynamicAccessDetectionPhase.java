// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.phases;

public class DynamicAccessDetectionPhase {
    public static class DynamicAccessKind {
    }
}
