/*
 * Uses the common instrumentation lowering unchanged, passing the given canonicalizer to the
 * superclass.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.phases;

import jdk.graal.compiler.phases.common.CanonicalizerPhase;

public class PGOInstrumentationLoweringPhase extends CommonInstrumentationLoweringPhase {

    public PGOInstrumentationLoweringPhase(CanonicalizerPhase canonicalizer) {
        super(canonicalizer);
    }
}
