/*
 * Converts a sampling prefix tree into the reporter's sampling data model. The constructor walks
 * every entry point of the tree and recursively copies each node, its state and its keyed children
 * into reporter nodes. It stores the result together with the profiles string, and getData later
 * wraps both in the reporter's output object. The reporter type shares this class's simple name,
 * so it is always written fully qualified.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import com.oracle.svm.enterprise.hosted.cai.PrefixTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SamplerOutputData {
    private final com.oracle.graal.reporter.data.SamplerOutputData.SamplingData data;
    private final String profiles;

    /**
     * Maps each of the four listed tree states to the reporter state of the same name; any other
     * state maps to null.
     */
    private static com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode.State convertTreeStateToSamplingState(PrefixTree.State treeState) {
        switch (treeState) {
            case HOT_ROOT -> {
                return com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode.State.HOT_ROOT;
            }
            case COLD_ROOT -> {
                return com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode.State.COLD_ROOT;
            }
            case INLINED -> {
                return com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode.State.INLINED;
            }
            case COLD -> {
                return com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode.State.COLD;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Copies depth-first: children are converted before the node itself and each child list keeps
     * its order under its original integer key, so recursion goes as deep as the tree.
     */
    private static com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode convertTreeNodeToSamplingNode(PrefixTree.Node treeNode) {
        Map<Integer, List<com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode>> childrenEntries = new HashMap<>();
        for (Map.Entry<Integer, List<PrefixTree.Node>> childTreeNodeEntry : treeNode.getChildren().entrySet()) {
            List<com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode> childrenNodes = new ArrayList<>();
            for (PrefixTree.Node node : childTreeNodeEntry.getValue()) {
                childrenNodes.add(convertTreeNodeToSamplingNode(node));
            }
            childrenEntries.put(childTreeNodeEntry.getKey(), childrenNodes);
        }

        // A node without a compilation root gets null; otherwise the root is formatted with the
        // same %H.%n pattern as the method, so both strings share one format.
        String compilationRoot = treeNode.getCompilationRoot() != null ? treeNode.getCompilationRoot().format("%H.%n") : null;
        String method = treeNode.getMethod().format("%H.%n");
        // The self count comes from the node's own count, and the total from its subtree count.
        long selfCount = treeNode.getCount();
        long totalCount = treeNode.getSubtreeCount();
        com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode.State state = convertTreeStateToSamplingState(treeNode.getState());

        return new com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode(compilationRoot, method, selfCount, totalCount, state, childrenEntries);
    }

    public SamplerOutputData(PrefixTree tree, String profiles) {

        List<com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode> entryPointNodes = new ArrayList<>();

        // Entry points are converted in the order the tree's map yields its values.
        for (PrefixTree.Node node : tree.entryPoints().values()) {
            entryPointNodes.add(convertTreeNodeToSamplingNode(node));
        }

        this.data = new com.oracle.graal.reporter.data.SamplerOutputData.SamplingData(entryPointNodes);
        this.profiles = profiles;
    }

    /**
     * Builds a new reporter object on each call from the data converted once in the constructor.
     */
    public com.oracle.graal.reporter.data.SamplerOutputData getData() throws IOException {
        return new com.oracle.graal.reporter.data.SamplerOutputData(this.data, this.profiles);
    }
}
