/*
 * Collects a graph's If and Switch nodes and drops any whose successor starts with a bytecode
 * exception or whose position chain carries a synthetic BCI. The rest are grouped by source
 * position. When several branches share a position, mergeBranch prefers those whose successor
 * probabilities are an exact even split: an uneven first entry is replaced by the first even one,
 * and later uneven ones are ignored.
 */
package com.oracle.svm.enterprise.hosted.profiling.utilities;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.graph.iterators.NodeIterable;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.extended.BytecodeExceptionNode;
import jdk.graal.compiler.nodes.extended.SwitchNode;

import org.graalvm.collections.EconomicMap;

public class BranchNodes {
    /**
     * The cast in the first filter holds because getBranchNodes yields only IfNode and SwitchNode,
     * both of which are ControlSplitNode.
     */
    public static EconomicMap<NodeSourcePosition, List<ControlSplitNode>> groupBranchesBySourcePosition(StructuredGraph graph){
        return groupBySourcePosition(getBranchNodes(graph)
                .filter(node -> hasNoExceptionSuccessor((ControlSplitNode) node))
                .filter(node -> !isFromSyntheticBci(node)));
    }

    public static boolean hasNoExceptionSuccessor(ControlSplitNode node) {
        // Returns false at the first successor whose following node is a BytecodeExceptionNode.
        // Each successor is cast on the assumption that it is an AbstractBeginNode.
        for (Node successor : node.successors().snapshot()) {
            AbstractBeginNode sNode = (AbstractBeginNode) successor;
            if (sNode.next() instanceof BytecodeExceptionNode) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if any position in the caller chain of the node carries one of the special
     * BCIs -5 or -6 instead of a real bytecode index.
     */
    private static boolean isFromSyntheticBci(Node node) {
        NodeSourcePosition position = node.getNodeSourcePosition();
        while (position != null) {
            if(position.getBCI() == -5 || position.getBCI() == -6){
                return true;
            }
            position = position.getCaller();
        }
        return false;
    }

    private static EconomicMap<NodeSourcePosition, List<ControlSplitNode>> groupBySourcePosition(NodeIterable<Node> branchNodes) {
        EconomicMap<NodeSourcePosition, List<ControlSplitNode>> branchMap = EconomicMap.create();
        branchNodes.forEach(node -> {
            NodeSourcePosition position = node.getNodeSourcePosition();
            // Branches with no source position never reach the map.
            if (position == null) {
                return;
            }
            // Example at one position: uneven A gives [A], even B gives [B], uneven C leaves [B],
            // even D gives [B, D].
            if (branchMap.containsKey(position)) {
                List<ControlSplitNode> branchNodeList = branchMap.get(position);
                branchMap.put(position, mergeBranch((ControlSplitNode) node, branchNodeList));
            } else {
                List<ControlSplitNode> branchNodeList = new ArrayList<>();
                branchNodeList.add((ControlSplitNode) node);
                branchMap.put(position, branchNodeList);
            }
        });
        return branchMap;
    }

    private static List<ControlSplitNode> mergeBranch(ControlSplitNode next, List<ControlSplitNode> compare) {
        assert next.getNodeSourcePosition().equals(compare.get(0).getNodeSourcePosition()): "This method distinguishes between nodes with the same source position.";

        if(shouldSkip(next)){
            return compare;
        }

        // Only index 0 needs checking, because every entry added through this method passed
        // shouldSkip, so only the first-ever entry can be uneven.
        if(shouldSkip(compare.get(0))){
            compare.remove(0);
        }

        compare.add(next);
        return compare;
    }

    /**
     * A branch is skipped when some successor's probability is not the even share, e.g. 0.6/0.4
     * rather than 0.5/0.5.
     */
    private static boolean shouldSkip(ControlSplitNode node) {
        // With 3 successors the even share is 1/3. The comparison is exact, so 0.5000001/0.4999999
        // counts as uneven and the branch is skipped.
        double even = 1.0 / node.successors().count();
        for (Node successor : node.successors()) {
            if (Double.compare(node.probability((AbstractBeginNode) successor), even) != 0) {
                return true;
            }
        }
        return false;
    }

    public static NodeIterable<Node> getBranchNodes(StructuredGraph graph) {
        return graph.getNodes().filter(node -> node instanceof IfNode || node instanceof SwitchNode);
    }
}
