// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common;

import jdk.graal.compiler.phases.BasePhase;

import jdk.graal.compiler.nodes.StructuredGraph;

public class PostRunCanonicalizationPhase<T> extends BasePhase<T> {
    public PostRunCanonicalizationPhase(CanonicalizerPhase arg0) {
    }


    protected void run(StructuredGraph graph, T context) {
    }
}
