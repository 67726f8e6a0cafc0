/*
 * Base for coverage nodes whose value comes from a guarded computation. Subclasses supply a
 * condition and a value for each branch, and lower rewrites the node into an if/merge diamond.
 * lower first builds both branches, letting createFalseValue and createTrueValue insert fixed
 * nodes between each BeginNode and EndNode. It then links an IfNode between the predecessor and a
 * MergeNode whose phi replaces every usage of this node. fastPath selects the branch profile given
 * to the If.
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
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.MergeNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.ValuePhiNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.nodes.util.GraphUtil;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, //
        cyclesRationale = "Ignore the cost of the coverage-tracking instrumentation", //
        size = NodeSize.SIZE_IGNORED)
public abstract class CoverageBranchNode extends FixedWithNextNode implements Lowerable {
    public static final NodeClass<CoverageBranchNode> TYPE = NodeClass.create(CoverageBranchNode.class);

    /**
     * Kept because the phi built in lower takes this same stamp, so the merged value has the type
     * that usages saw before lowering.
     */
    private final Stamp stamp;
    private final boolean fastPath;

    public CoverageBranchNode(NodeClass<? extends CoverageBranchNode> nc, Stamp stamp, boolean fastPath) {
        super(nc, stamp);
        this.stamp = stamp;
        this.fastPath = fastPath;
    }

    /**
     * Replaces this node with an if/merge diamond whose phi selects the value computed on the
     * taken branch, then lowers the newly created nodes.
     */
    @Override
    public void lower(LoweringTool tool) {
        assert this.isAlive();
        StructuredGraph g = graph();
        // The mark lets getNewNodes return every node created after this point, so the closing
        // loop lowers exactly what this method added.
        Graph.Mark begin = g.getMark();

        BeginNode falseBegin = g.add(new BeginNode());
        EndNode falseEnd = g.add(new EndNode());
        // Each branch starts as an empty Begin-to-End pair. The hooks may insert nodes after
        // begin, which keeps those nodes inside that branch.
        falseBegin.setNext(falseEnd);
        ValueNode falseValue = createFalseValue(tool, falseBegin, falseEnd);

        BeginNode trueBegin = g.add(new BeginNode());
        EndNode trueEnd = g.add(new EndNode());
        trueBegin.setNext(trueEnd);
        ValueNode trueValue = createTrueValue(tool, trueBegin, trueEnd);

        // With fastPath true, the true successor gets the fast-path profile; otherwise it gets the
        // slow-path profile.
        IfNode ifNode = g.addWithoutUniqueWithInputs(new IfNode(createCondition(tool), trueBegin, falseBegin,
                fastPath ? BranchProbabilityNode.FAST_PATH_PROFILE : BranchProbabilityNode.SLOW_PATH_PROFILE));
        MergeNode merge = g.add(new MergeNode());
        merge.addForwardEnd(trueEnd);
        merge.addForwardEnd(falseEnd);
        // Phi inputs line up with the merge's forward ends. trueEnd was added first, so trueValue
        // pairs with it and falseValue with falseEnd. Swapping either order would mix up the
        // values.
        ValuePhiNode phi = g.addOrUniqueWithInputs(
                new ValuePhiNode(stamp, merge, new ValueNode[] {trueValue, falseValue}));
        // The merge needs a state. It copies the last frame state found above the predecessor, so
        // the predecessor must be a fixed node with a state reachable above it.
        FrameState state = GraphUtil.findLastFrameState((FixedNode) this.predecessor()).duplicateWithVirtualState();
        assert state != null;
        merge.setStateAfter(state);
        assert this.predecessor() instanceof FixedWithNextNode;

        // Order matters here. next is moved under the merge before the predecessor is pointed at
        // the If. replaceAtUsagesAndDelete then moves every usage to the phi and removes this
        // node.
        FixedNode next = next();
        next.replaceAtPredecessor(merge);
        merge.setNext(next);
        ((FixedWithNextNode)this.predecessor()).setNext(ifNode);
        this.replaceAtUsagesAndDelete(phi);

        Iterable<Node> newNodes = g.getNewNodes(begin);
        for (Node localNode : newNodes) {
            if (localNode instanceof Lowerable) {
                Lowerable loweringNode = (Lowerable)localNode;
                // Lowering an earlier node in this loop can delete later ones, so dead nodes are
                // skipped.
                if (!localNode.isAlive()) {
                    continue;
                }
                loweringNode.lower(tool);
            }
        }
    }

    /**
     * Hooks called by lower. A true condition selects the true branch. Each value hook may add
     * fixed nodes after begin and returns the value for its branch.
     */
    abstract LogicNode createCondition(LoweringTool tool);
    abstract ValueNode createTrueValue(LoweringTool tool, FixedWithNextNode begin, FixedNode end);
    abstract ValueNode createFalseValue(LoweringTool tool, FixedWithNextNode begin, FixedNode end);
}
