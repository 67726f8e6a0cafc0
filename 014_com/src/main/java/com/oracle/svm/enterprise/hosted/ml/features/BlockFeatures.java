/*
 * Holds the feature record for one control-flow block. The caller supplies node histograms, depths
 * and cost estimates. The constructor adds successor block ids, the block's starting bytecode
 * index and the bytecode indices of its branch targets. A block starts with empty label maps and
 * isControlSplit 0; setLabel replaces both maps and marks the block as a control split. labeled()
 * needs more than one label entry, and getLabelCount sums the per-entry counts. Serialization goes
 * through the base class, with the extra metadata fields named in getSerializableNonFeatures.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatureOrder;
import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.GraphMLFeaturesSerializationWriterProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.cfg.HIRBlock;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

public class BlockFeatures extends GraphMLFeatures implements ControlSplitLabel {

    /*
     * Features
     */
    @GraphMLFeatureOrder(index = 1)
    private final GraphMLHistogramFeature nodeTypes;

    @GraphMLFeatureOrder(index = 2)
    private final GraphMLNumberFeature csDepth;

    @GraphMLFeatureOrder(index = 3)
    private final GraphMLNumberFeature loopDepth;

    @GraphMLFeatureOrder(index = 4)
    private final GraphMLNumberFeature dominatorDepth;

    @GraphMLFeatureOrder(index = 5)
    private GraphMLNumberFeature assemblySize;

    @GraphMLFeatureOrder(index = 6)
    private GraphMLNumberFeature cpuCycles;

    @GraphMLFeatureOrder(index = 7)
    private GraphMLNumberFeature cpuCheap;

    @GraphMLFeatureOrder(index = 8)
    private GraphMLNumberFeature cpuExpensive;

    @GraphMLFeatureOrder(index = 9)
    private GraphMLHistogramFeature blockDataFlowHistogram;

    /*
     * Data required to build the features
     */
    private static final List<Field> orderedFeatures = getOrderedFeaturesFields(BlockFeatures.class);
    /**
     * Static here, so every instance shares one encoder list built for the histogram feature type.
     */
    private static final List<Field> orderedEncoderFeatures = getEncoderFeatureFields(BlockFeatures.class, List.of(GraphMLHistogramFeature.class));

    private final HIRBlock block;
    private final int blockId;
    private final Node endNode;
    private final String blockName;
    /**
     * Successor block ids, kept in the block's successor order.
     */
    private final ArrayList<Integer> outwardIds;
    /**
     * Bytecode index of each branch target, or -1 where a target has no source position.
     */
    private final List<Integer> branchesOrder;

    /**
     * Bytecode index of the block's begin node, or -1 when it has no source position.
     */
    private final Integer blockBCI;
    private Integer isControlSplit;
    /**
     * Empty until setLabel installs the caller's map.
     */
    private EconomicMap<Integer, Double> label;
    private EconomicMap<Integer, Long> labelCount;

    public BlockFeatures(HIRBlock block, String blockName, int blockId,
                    EconomicMap<Class<?>, Integer> nodeTypes,
                    int csDepth, int loopDepth, int dominatorDepth,
                    int assemblySize, int cpuCycles, int cpuCheap, int cpuExpensive,
                    EconomicMap<Class<?>, Integer> blockDataflowHistogram) {
        this.block = block;
        this.blockName = blockName;
        this.blockId = blockId;
        this.endNode = block.getEndNode();
        this.nodeTypes = new GraphMLHistogramFeature(nodeTypes);
        this.loopDepth = new GraphMLNumberFeature(loopDepth);
        this.csDepth = new GraphMLNumberFeature(csDepth);
        this.dominatorDepth = new GraphMLNumberFeature(dominatorDepth);
        this.assemblySize = new GraphMLNumberFeature(assemblySize);
        this.cpuCycles = new GraphMLNumberFeature(cpuCycles);
        this.cpuCheap = new GraphMLNumberFeature(cpuCheap);
        this.cpuExpensive = new GraphMLNumberFeature(cpuExpensive);
        this.blockDataFlowHistogram = new GraphMLHistogramFeature(blockDataflowHistogram);

        outwardIds = new ArrayList<>();
        for (int i = 0; i < block.getSuccessorCount(); i++) {
            HIRBlock successor = block.getSuccessorAt(i);
            outwardIds.add(successor.getId());
        }
        this.blockBCI = getNodeSourcePosition(block.getBeginNode());

        this.label = EconomicMap.create(Equivalence.DEFAULT);
        this.labelCount = EconomicMap.create(Equivalence.DEFAULT);
        this.isControlSplit = 0;

        branchesOrder = new ArrayList<>();
        // For an if node the true successor comes first and the false successor second, so index 0
        // is always the true branch; other end nodes list their successors in their own order.
        if (endNode instanceof IfNode) {
            branchesOrder.add(getNodeSourcePosition(((IfNode) endNode).trueSuccessor()));
            branchesOrder.add(getNodeSourcePosition(((IfNode) endNode).falseSuccessor()));
        } else {
            for (Node successor : endNode.successors()) {
                branchesOrder.add(getNodeSourcePosition(successor));
            }
        }
    }

    public boolean labeled() {
        // Requires at least two entries, so a label map with a single entry leaves the block
        // unlabeled.
        return label.size() > 1;
    }

    @Override
    public List<Float> toModel(EconomicMap<String, List<String>> encoders) {
        return super.getOrderedMLCompilationFeatureValues(orderedFeatures, encoders);
    }

    /**
     * outwardIds here is the same list object the features hold, not a copy.
     */
    public record BlockFeaturesMetadata(HIRBlock block, Integer blockId, Integer blockBCI, Integer isControlSplit,
                    ArrayList<Integer> outwardIds, Node endNode) {
    }

    public BlockFeaturesMetadata getBlockFeaturesMetadata() {
        return new BlockFeaturesMetadata(block, blockId, blockBCI, isControlSplit, outwardIds, endNode);
    }

    public void toJson(GraphMLFeaturesSerializationWriterProvider writer) {
        super.toJsonUtil(BlockFeatures.class, writer);
    }

    protected List<Field> getSerializableNonFeatures() {
        return super.getFieldsByName(BlockFeatures.class, List.of("blockId",
                        "blockName", "blockBCI",
                        "outwardIds", "label", "labelCount",
                        "isControlSplit", "branchesOrder",
                        "orderedFeatures", "orderedEncoderFeatures"));
    }

    @Override
    public void setLabel(EconomicMap<Integer, Double> csLabel, EconomicMap<Integer, Long> csLabelCount) {
        // Stores the caller's maps by reference, so later changes to them show up in this record.
        this.label = csLabel;
        this.labelCount = csLabelCount;
        this.isControlSplit = 1;
    }

    public HIRBlock getBlock() {
        return block;
    }

    public Node getEndNode() {
        return endNode;
    }

    public List<Integer> getBranchesOrder() {
        return branchesOrder;
    }

    private static int getNodeSourcePosition(Node node) {
        NodeSourcePosition sourcePosition = node.getNodeSourcePosition();
        // Falls back to -1 when the node has no source position.
        return sourcePosition != null ? sourcePosition.getBCI() : -1;
    }

    public GraphMLHistogramFeature getNodeTypes() {
        return nodeTypes;
    }

    public GraphMLNumberFeature getCsDepth() {
        return csDepth;
    }

    public GraphMLNumberFeature getLoopDepth() {
        return loopDepth;
    }

    public GraphMLNumberFeature getDominatorDepth() {
        return dominatorDepth;
    }

    public GraphMLNumberFeature getAssemblySize() {
        return assemblySize;
    }

    public GraphMLNumberFeature getCpuCycles() {
        return cpuCycles;
    }

    public GraphMLNumberFeature getCpuCheap() {
        return cpuCheap;
    }

    public GraphMLNumberFeature getCpuExpensive() {
        return cpuExpensive;
    }

    public GraphMLHistogramFeature getBlockDataFlowHistogram() {
        return blockDataFlowHistogram;
    }

    @Override
    public long getLabelCount() {
        // Sums the counts over every entry: {0: 30, 1: 12} gives 42. With no label set, the map is
        // empty and the total is 0.
        long total = 0;
        for (long count : labelCount.getValues()) {
            total += count;
        }
        return total;
    }
}
