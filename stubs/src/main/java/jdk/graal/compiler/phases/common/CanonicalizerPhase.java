// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common;

import jdk.graal.compiler.phases.BasePhase;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class CanonicalizerPhase extends BasePhase<CoreProviders> {

    /**
     * Returns null in this stub, unlike the compiler, which builds a canonicalizer.
     */
    public static CanonicalizerPhase create() {
        return null;
    }

    public static void gvn(Node arg0, Object arg1) {
    }

    public void apply(StructuredGraph arg0, CoreProviders arg1) {
    }

    public void applyIncremental(StructuredGraph arg0, CoreProviders arg1, Object arg2) {
    }
}
