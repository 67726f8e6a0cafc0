// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.phases;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class DynamicAccessDetectionPhase extends BasePhase<CoreProviders> {
    public static class DynamicAccessKind {
    }
}
