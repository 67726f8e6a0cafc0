// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class SingleRunSubphase<T> {
    protected void run(StructuredGraph graph,  HighTierContext context) {}
}
