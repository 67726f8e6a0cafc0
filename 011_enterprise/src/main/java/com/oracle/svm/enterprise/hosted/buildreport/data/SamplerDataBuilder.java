/*
 * Turns a profile prefix tree into sampler report data: the constructor converts every root of the
 * tree, recursively, into SamplingNode trees and keeps them with a label, and build only wraps
 * that stored result in a SamplerOutputData.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import com.oracle.graal.reporter.data.SamplerOutputData;
import com.oracle.graal.reporter.data.SamplerOutputData.SamplingData;
import com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode;
import com.oracle.graal.reporter.data.SamplerOutputData.SamplingNode.State;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree2;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree2.NodeKind;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree2.ProfileNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SamplerDataBuilder {

    private final SamplingData samplingData;
    private final String label;

    /**
     * Maps the tree's node kind to the report state with the same name; any kind not listed falls
     * to the default branch and yields a null state.
     */
    private static State toNodeState(NodeKind kind) {
        switch (kind) {
            case HOT_ROOT -> {
                return State.HOT_ROOT;
            }
            case COLD_ROOT -> {
                return State.COLD_ROOT;
            }
            case INLINED -> {
                return State.INLINED;
            }
            case COLD -> {
                return State.COLD;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Converts one node depth-first, building all child subtrees before the node itself, and keeps
     * the children grouped under the same integer keys as in the source map.
     */
    private static SamplingNode toSamplingNode(ProfileNode sourceNode) {
        var children = new HashMap<Integer, List<SamplingNode>>();
        for (var entry : sourceNode.getChildren().entrySet()) {
            var kids = new ArrayList<SamplingNode>();
            for (var kid : entry.getValue()) {
                kids.add(toSamplingNode(kid));
            }
            children.put(entry.getKey(), kids);
        }
        // A node without a caller gets a null caller string, while the callee is always formatted;
        // both use the same "%H.%n" pattern, so caller and callee strings compare alike.
        var caller = sourceNode.getCaller() != null ? sourceNode.getCaller().format("%H.%n") : null;
        var callee = sourceNode.getCallee().format("%H.%n");
        var count = sourceNode.getCount();
        var order = sourceNode.getOrder();
        var flags = toNodeState(sourceNode.getKind());
        return new SamplingNode(caller, callee, count, order, flags, children);
    }

    /**
     * The whole tree is converted here, once, so later changes to the tree do not reach the data
     * returned by build.
     */
    public SamplerDataBuilder(PrefixTree2 tree, String label) {
        var sourceNodes = tree.getRoots().values();
        var nodes = new ArrayList<SamplingNode>();
        for (var sourceNode : sourceNodes) {
            nodes.add(toSamplingNode(sourceNode));
        }
        this.samplingData = new SamplingData(nodes);
        this.label = label;
    }

    public SamplerOutputData build() throws IOException {
        return new SamplerOutputData(samplingData, label);
    }
}
