package com.oracle.svm.enterprise.hosted.webimage.phases;

import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64MaterializationNode;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64UnwrapNode;
import com.oracle.svm.util.AnnotationUtil;
import com.oracle.svm.webimage.annotation.LongEmulationTest;

import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ParameterNode;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.StateSplitProxyNode;
import jdk.graal.compiler.nodes.java.LoadFieldNode;
import jdk.graal.compiler.nodes.java.LoadIndexedNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/**
 * Verifies that the long emulation correctly removed all usages of the long type.
 *
 * Only verifies methods that are annotated with the {@link LongEmulationTest} annotation.
 */
public class Long64EmulationVerificationPhase extends BasePhase<CoreProviders> {

    /**
     * Runs as a check only: it never changes the graph, and with assertions disabled the loop
     * finds nothing to report.
     */
    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {

        // If there is annotation for the Method we verify there are no long types left in the IR
        if (AnnotationUtil.getAnnotation(graph.method(), LongEmulationTest.class) != null) {

            DebugContext debug = graph.getDebug();
            debug.log("checking long emulation results of %s", graph.method());

            // Every value node is checked, not just those reachable from the return, so a dead
            // 64-bit node also trips the assertion.
            for (ValueNode n : graph.getNodes().filter(ValueNode.class)) {
                // The default node view is used, so the stamp checked is the node's own stamp
                // without any view-specific refinement.
                Stamp stamp = n.stamp(NodeView.DEFAULT);

                // Verify that the given ValueNode is no longer using a 64-Bit Stamp
                // except for some expected ValueNodes.
                assert !(stamp instanceof IntegerStamp && ((IntegerStamp) stamp).getBits() == 64) ||
                                n instanceof Long64UnwrapNode || n instanceof Long64MaterializationNode ||
                                n instanceof Invoke || n instanceof ParameterNode ||
                                n instanceof ConstantNode || n instanceof LoadFieldNode ||
                                n instanceof LoadIndexedNode || n instanceof StateSplitProxyNode || n instanceof PiNode :
                                "unexpected value node that produces a primitive long: " + n +
                                                " in method " + graph.method();
            }
        }
    }
}
