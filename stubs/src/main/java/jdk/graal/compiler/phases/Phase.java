// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases;

import jdk.graal.compiler.nodes.StructuredGraph;

public class Phase {
    protected void run(StructuredGraph graph) {}
}
