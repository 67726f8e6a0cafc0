// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.duplication.phases.simulation;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;

public class SimulationCFGTraversal {

    public static void visitDominatorTreeBounded(StructuredGraph arg0, Object arg1, HIRBlock arg2, int arg3, Object arg4) {
    }
}
