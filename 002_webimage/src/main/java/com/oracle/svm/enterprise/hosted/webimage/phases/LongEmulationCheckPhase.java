/*
 * Checks, for methods annotated with LongEmulationTest, that only a fixed set of node kinds still
 * yields a 64-bit integer value. run hands each graph to checkLongEmulation. That method reads the
 * annotation from the graph's method, logs, then scans every value node of the graph. The phase
 * only reads the graph and never changes it.
 */
package com.oracle.svm.enterprise.hosted.webimage.phases;

import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.LongCombineNode;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64EmulationNode;
import com.oracle.svm.webimage.annotation.LongEmulationTest;

import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.Stamp;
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

import org.graalvm.nativeimage.AnnotationAccess;

/**
 * In methods annotated with {@link LongEmulationTest}, asserts that only expected node kinds
 * produce 64-bit integer values.
 */
public class LongEmulationCheckPhase extends BasePhase<CoreProviders> {

    /**
     * Failures surface only as Java assertion errors. With assertions disabled the loop still
     * walks the nodes but can never fail. Graphs of methods without the annotation return at once.
     */
    protected void checkLongEmulation(StructuredGraph graph, CoreProviders context) {
        // A null result means the method lacks the annotation, and the whole check is skipped.
        LongEmulationTest longEmulationTest = AnnotationAccess.getAnnotation(graph.method(), LongEmulationTest.class);
        if (longEmulationTest != null) {
            graph.getDebug().log("checking long emulation results of %s", graph.method());

            for (ValueNode node : graph.getNodes().filter(ValueNode.class)) {
                // The default node view gives the node's own stamp, which is the value type the
                // check inspects.
                Stamp stamp = node.stamp(NodeView.DEFAULT);
                // A node passes if its stamp is not an IntegerStamp, if its width is not 64 bits,
                // or if it is one of the listed kinds. A 32-bit IntegerStamp passes at once. A
                // 64-bit value from any other kind, such as an arithmetic node, fails, and the
                // message names the node and the method.
                assert !(stamp instanceof IntegerStamp) || ((IntegerStamp) stamp).getBits() != 64 || node instanceof Long64EmulationNode || node instanceof LongCombineNode ||
                                node instanceof Invoke || node instanceof ParameterNode || node instanceof ConstantNode || node instanceof LoadFieldNode ||
                                node instanceof LoadIndexedNode || node instanceof StateSplitProxyNode || node instanceof PiNode : "unexpected value node that produces a primitive long: " + node +
                                                " in method " +
                                                graph.method();
            }
        }
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Delegates so that checkLongEmulation can also be called directly with a graph.
        checkLongEmulation(graph, context);
    }
}
