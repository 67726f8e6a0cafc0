// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.phases;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.MidTierContext;

public class SubstrateSafepointInsertionPhase extends BasePhase<CoreProviders> {

    /**
     * Never true here, unlike the real phase; insertMethodEndSafepoints adds nothing either.
     */
    public static boolean needsSafepointCheck(StructuredGraph arg0) {
        return false;
    }

    public static void insertMethodEndSafepoints(StructuredGraph arg0, MidTierContext arg1) {
    }
}
