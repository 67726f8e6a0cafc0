// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.pathspec;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.options.OptionKey;

/** A phase that instruments the paths of a graph. */
public abstract class PathProfilingPhase extends jdk.graal.compiler.phases.BasePhase<CoreProviders> {
    /** The options of path profiling. */
    public static class c {
        public static final OptionKey<Integer> va = new OptionKey<>(0);
    }

    /** Visits the regions of a graph. */
    public abstract static class e {
    }

    /** The visitor of this phase's regions. */
    protected abstract e dZ();

    /** Instruments the graph; only the compiler can. */
    protected void run(StructuredGraph graph, CoreProviders context) {
        throw new UnsupportedOperationException("graphs are instrumented by the compiler");
    }
}
