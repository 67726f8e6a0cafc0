package com.oracle.svm.enterprise.core.graal;

import com.oracle.graal.guards.optimistic.memory.OptimisticAliasingAnalysisPhase;

import jdk.graal.compiler.phases.common.CanonicalizerPhase;

/**
 * The optimistic aliasing analysis of the hosted suites: it takes the place of the compiler's
 * phase when guard hoisting through loop duplication replaces speculative guard movement, and
 * shares that configuration's canonicalizer.
 */
public class HostedOptimisticAliasingAnalysis extends OptimisticAliasingAnalysisPhase {
    public HostedOptimisticAliasingAnalysis(CanonicalizerPhase canonicalizer) {
        // The canonicalizer is taken from the caller rather than created, so this phase shares the
        // one the suites configure.
        super(canonicalizer);
    }
}
