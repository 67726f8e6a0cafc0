// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.phases;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.MidTierContext;

public class SubstrateSafepointInsertionPhase {

    public static boolean needsSafepointCheck(StructuredGraph arg0) {
        return false;
    }

    public static void insertMethodEndSafepoints(StructuredGraph arg0, MidTierContext arg1) {
    }
}
