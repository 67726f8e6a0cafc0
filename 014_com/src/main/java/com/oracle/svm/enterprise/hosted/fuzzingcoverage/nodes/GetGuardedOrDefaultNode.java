/*
 * Lowers a value-producing fixed node into an if/else diamond whose result is merged in a phi.
 * Subclasses provide three parts: the condition, a value built on the true branch and a value
 * built on the false branch. Each branch receives its begin and end nodes so that fixed nodes can
 * be inserted between them. The branch profile comes from expectTrue. After rewiring, any new
 * Lowerable nodes are lowered immediately.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.Graph;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.BeginNode;
import jdk.graal.compiler.nodes.EndNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.MergeNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.ValuePhiNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, cyclesRationale = "Ignore the cost of the coverage-tracking instrumentation", size = NodeSize.SIZE_IGNORED)
public abstract class GetGuardedOrDefaultNode extends FixedWithNextNode implements Lowerable {

    public static final NodeClass<GetGuardedOrDefaultNode> TYPE = NodeClass.create(GetGuardedOrDefaultNode.class);

    private final Stamp stamp;
    /**
     * Selects the branch profile: true makes the true branch the fast path, false makes it the
     * slow path.
     */
    private final boolean expectTrue;

    public GetGuardedOrDefaultNode(NodeClass<? extends GetGuardedOrDefaultNode> _c, Stamp _stamp, boolean expectTrue) {
        super(_c, _stamp);
        stamp = _stamp;
        this.expectTrue = expectTrue;
    }

    @Override
    public void lower(LoweringTool tool) {
        assert isAlive();
        StructuredGraph graph = graph();
        // The mark lets the loop at the end find exactly the nodes that this lowering created.
        Graph.Mark beforeLowering = graph.getMark();

        // add false value path
        BeginNode falsePathBegin = graph.add(new BeginNode());
        EndNode falsePathEnd = graph.add(new EndNode());
        falsePathBegin.setNext(falsePathEnd);
        // Each branch is a begin immediately followed by an end; a subclass may insert fixed nodes
        // between them before returning its value.
        ValueNode falseValue = makeFalseValuePath(tool, falsePathBegin, falsePathEnd);

        // add true value path
        BeginNode truePathBegin = graph.add(new BeginNode());
        EndNode truePathEnd = graph.add(new EndNode());
        truePathBegin.setNext(truePathEnd);
        ValueNode trueValue = makeTrueValuePath(tool, truePathBegin, truePathEnd);
        
        // The condition may not be in the graph yet, so it is added together with its inputs.
        IfNode ifNode = graph.addWithoutUniqueWithInputs(
            new IfNode(makeCondition(tool), truePathBegin, falsePathBegin,
                expectTrue ? BranchProbabilityNode.FAST_PATH_PROFILE : BranchProbabilityNode.SLOW_PATH_PROFILE));

        MergeNode mergeNode = graph.add(new MergeNode());
        mergeNode.addForwardEnd(truePathEnd);
        // Ends are added true first, then false, which fixes the phi's value order below.
        mergeNode.addForwardEnd(falsePathEnd);
        
        // The values must be listed in the same order as the merge's forward ends, so trueValue
        // comes first; swapping them would make each branch produce the other branch's value.
        ValuePhiNode resultVal =
            graph.addOrUniqueWithInputs(new ValuePhiNode(stamp, mergeNode, trueValue, falseValue));

        // The predecessor must be a FixedWithNextNode because it is rewired with setNext to point
        // at the if.
        assert predecessor() instanceof FixedWithNextNode;
        // put the merge in front of the old successor
        FixedNode oldNext = next();
        // The merge takes over this node's old successor, so control continues where it did
        // before.
        oldNext.replaceAtPredecessor(mergeNode);
        mergeNode.setNext(oldNext);

        ((FixedWithNextNode) predecessor()).setNext(ifNode);
        
        // replace this node with the result phi
        replaceAtUsagesAndDelete(resultVal);

        // Nodes that are already deleted are skipped, and only Lowerable nodes among the new ones
        // are lowered.
        for (Node node : graph.getNewNodes(beforeLowering)) {
            if (node instanceof Lowerable lowerableNode) {
                if (node.isAlive()) {
                    lowerableNode.lower(tool);
                }
            }
        }
    }

    /**
     * The condition is given to addWithoutUniqueWithInputs, so it may be returned before it is
     * added to the graph.
     */
    abstract LogicNode makeCondition(LoweringTool tool);
    abstract ValueNode makeTrueValuePath(LoweringTool tool, FixedWithNextNode beginNode, FixedNode endNode);
    abstract ValueNode makeFalseValuePath(LoweringTool tool, FixedWithNextNode beginNode, FixedNode endNode);
}
