package com.oracle.svm.enterprise.core.sboutlining;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/**
 * StringBuilder outlining, run on each parsed graph when {@link SBOutliningSupport#isEnabled()};
 * its shared state is held here and {@link l} registers it as an image singleton. Stand-in: the
 * rewriting of append sequences into calls of shared outlined methods needs the compiler's graph
 * rewriting, which is not in this tree, so the phase leaves the graph as it is.
 */
public final class SBOutliningPhase extends BasePhase<CoreProviders> {
    /** The state that the outlining shares across the compilations of one image. */
    public static final class SBOutliningPhaseState {
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
    }
}
