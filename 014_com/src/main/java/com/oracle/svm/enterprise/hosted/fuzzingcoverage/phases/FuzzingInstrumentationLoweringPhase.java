/*
 * Lowering phase for fuzzing instrumentation that adds no behaviour of its own and passes the
 * canonicalizer to the common instrumentation lowering phase.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.phases;

import com.oracle.svm.enterprise.hosted.profilingframework.phases.CommonInstrumentationLoweringPhase;

import jdk.graal.compiler.phases.common.CanonicalizerPhase;

public class FuzzingInstrumentationLoweringPhase extends CommonInstrumentationLoweringPhase {

    public FuzzingInstrumentationLoweringPhase(CanonicalizerPhase canonicalizer) {
        super(canonicalizer);
    }
}
