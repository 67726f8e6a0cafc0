// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.guards.optimistic.memory;

import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class OptimisticAliasingAnalysisPhase extends BasePhase<CoreProviders> {

    protected final CanonicalizerPhase canonicalizer;

    public OptimisticAliasingAnalysisPhase() {
        this(null);
    }

    public OptimisticAliasingAnalysisPhase(CanonicalizerPhase canonicalizer) {
        this.canonicalizer = canonicalizer;
    }
}
