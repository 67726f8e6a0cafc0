package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.AbstractFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.FeatureIndex;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.FeatureSerializer;
import com.oracle.svm.core.util.VMError;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

/**
 * Implements features related to a {@link ControlSplitNode Control Split}.
 */
public class ControlSplitFeatures extends AbstractFeatures implements LabelledFeature {

    private final ResolvedJavaMethod originMethod;
    private final ControlSplitNode node;
    private final ControlSplitNode parent;
    private final HIRBlock block;

    @FeatureIndex(n = 1)
    private final NodeTypeFeature csType;
    @FeatureIndex(n = 2)
    private final NodeTypeFeature csConditionType;
    @FeatureIndex(n = 3)
    private final IntValueFeature csDepth;
    @FeatureIndex(n = 4)
    private final IntValueFeature loopDepth;
    @FeatureIndex(n = 5)
    private final IntValueFeature dominatorDepth;
    @FeatureIndex(n = 6)
    private IntValueFeature blockEstimatedAssemblySize;
    @FeatureIndex(n = 7)
    private IntValueFeature blockEstimatedCPUCycles;
    @FeatureIndex(n = 8)
    private IntValueFeature blockEstimatedCPUCheap;
    @FeatureIndex(n = 9)
    private IntValueFeature blockEstimatedCPUExpensive;
    @FeatureIndex(n = 10)
    private final HistogramFeature blockDataFlowHistogram;
    @FeatureIndex(n = 11)
    private final IntValueFeature predecessorsCount;
    @FeatureIndex(n = 12)
    private final HistogramFeature predecessorsDataFlowHistogram;

    /*
     * Features of each branch, keyed by the branch's begin node. The branch order is kept as the
     * bytecode index of each successor.
     */
    private final EconomicMap<AbstractBeginNode, PathFeatures> branches;
    private final List<Integer> branchesOrder;

    @Override
    public boolean hasLabels() {
        return (label != null && labelCount != null && label.size() > 0 && labelCount.size() > 0);
    }

    private EconomicMap<Integer, Double> label;
    private EconomicMap<Integer, Long> labelCount;

    private static final List<Field> orderedFeatures = getOrderedFeatureFields(ControlSplitFeatures.class);
    private static final List<Field> orderedEncoderFeatures = getFeatureFieldsOfTypes(ControlSplitFeatures.class, List.of(NodeTypeFeature.class, HistogramFeature.class));

    private static final String featureName = ControlSplitFeatures.class.getSimpleName();
    private static final String subfeatureName = "branches";
    private static final String subfeatureOrder = "branchesOrder";

    /**
     * Branch order is taken from successor bytecode indices here; branch features are added later
     * through addBranch.
     */
    public ControlSplitFeatures(ResolvedJavaMethod originMethod, ControlSplitNode node, ControlSplitNode parent, Class<? extends ControlSplitNode> csType, Class<? extends LogicNode> csConditionType,
                    int csDepth,
                    int loopDepth, int dominatorDepth, HIRBlock block,
                    int blockEstimatedAssemblySize, int blockEstimatedCPUCycles, int blockEstimatedCPUCheap, int blockEstimatedCPUExpensive,
                    EconomicMap<Class<? extends Node>, Integer> blockDataFlowHistogram,
                    int predecessorsCount, EconomicMap<Class<? extends Node>, Integer> predecessorsDataFlowHistogram) {
        this.originMethod = originMethod;
        this.node = node;
        this.parent = parent;

        this.csType = new NodeTypeFeature(csType);
        this.csConditionType = new NodeTypeFeature(csConditionType);

        this.csDepth = new IntValueFeature(csDepth);
        this.loopDepth = new IntValueFeature(loopDepth);
        this.dominatorDepth = new IntValueFeature(dominatorDepth);

        this.block = block;

        this.blockEstimatedAssemblySize = new IntValueFeature(blockEstimatedAssemblySize);
        this.blockEstimatedCPUCycles = new IntValueFeature(blockEstimatedCPUCycles);
        this.blockEstimatedCPUCheap = new IntValueFeature(blockEstimatedCPUCheap);
        this.blockEstimatedCPUExpensive = new IntValueFeature(blockEstimatedCPUExpensive);
        this.blockDataFlowHistogram = new HistogramFeature(blockDataFlowHistogram);

        this.predecessorsCount = new IntValueFeature(predecessorsCount);
        this.predecessorsDataFlowHistogram = new HistogramFeature(predecessorsDataFlowHistogram);

        this.branches = EconomicMap.create(Equivalence.DEFAULT);
        this.branchesOrder = new ArrayList<>();

        this.label = null;
        this.labelCount = null;

        // Without a source position on the split node, branchesOrder stays empty.
        if (node.getNodeSourcePosition() == null) {
            // We have no means to identify a branch's ordering.
            return;
        }

        if (node instanceof IfNode) {
            IfNode ifNode = (IfNode) node;
            AbstractBeginNode trueBranchBegin = ifNode.trueSuccessor();
            AbstractBeginNode falseBranchBegin = ifNode.falseSuccessor();

            // For an If, the true successor always comes before the false one, whatever order
            // successors() yields.
            branchesOrder.add(getNodeSourcePosition(trueBranchBegin));
            branchesOrder.add(getNodeSourcePosition(falseBranchBegin));
        } else {
            for (Node bn : node.successors()) {
                // A successor without a source position is recorded as -1.
                branchesOrder.add(getNodeSourcePosition(bn));
            }
        }
    }

    /**
     * Adds feature information about a node's branch.
     *
     * @param branchBegin begin node of the branch
     * @param branch path description of the branch
     * @param branchStartType type of branch's starting node
     * @param branchMaxCSDepth maximum Control Split nesting of the branch
     * @param branchLoopDepth loop depth at the branch's starting node
     * @param branchMaxLoopDepth maximum loop-nesting level of the branch
     * @param branchBlocks number of blocks of the branch
     * @param branchEstimatedAssemblySize estimated assembly size of the branch
     * @param branchEstimatedCPUCycles estimated CPU cycles of the branch
     * @param branchEstimatedCPUCheap estimated number of cheap CPU cycles of the branch
     * @param branchEstimatedCPUExpensive estimated number of expensive CPU cycles of the branch
     * @param branchInvokes a list of all invokes in the branch
     * @param branchHistogram a histogram of all node types in the branch
     */
    public void addBranch(AbstractBeginNode branchBegin, List<HIRBlock> branch, Class<? extends Node> branchStartType,
                    int branchMaxCSDepth,
                    int branchLoopDepth, int branchMaxLoopDepth, int branchBlocks,
                    int branchEstimatedAssemblySize, int branchEstimatedCPUCycles, int branchEstimatedCPUCheap,
                    int branchEstimatedCPUExpensive, List<ResolvedJavaMethod> branchInvokes,
                    EconomicMap<Class<? extends Node>, Integer> branchHistogram) {
        PathFeatures pathFeatures = new PathFeatures(branch, branchStartType, branchMaxCSDepth,
                        branchLoopDepth, branchMaxLoopDepth, branchBlocks, branchEstimatedAssemblySize,
                        branchEstimatedCPUCycles, branchEstimatedCPUCheap, branchEstimatedCPUExpensive,
                        branchInvokes, branchHistogram);
        // A second call with the same begin node replaces the earlier features.
        branches.put(branchBegin, pathFeatures);
    }

    /**
     * Convert all the feature data in this object into a feature vector.
     *
     * @param categoryToBehavior mapping of categorical features to their encoding.
     * @return {@inheritDoc}
     */
    @Override
    public List<Integer> encodeFeatures(EconomicMap<String, List<String>> categoryToBehavior) {
        // Encode all char features on their own and place them in a flat feature vector.
        List<Integer> featureVector = super.encodeFields(orderedFeatures, categoryToBehavior);

        // Only If nodes can be encoded; the vector is the node's own fields followed by the true
        // branch, then the false branch.
        if (node instanceof IfNode) {
            // Encode the features of both If Node targets.
            IfNode ifNode = (IfNode) node;
            AbstractBeginNode trueBranchBegin = ifNode.trueSuccessor();
            AbstractBeginNode falseBranchBegin = ifNode.falseSuccessor();

            // There should always exist a features object for each successor node type.
            assert branches.containsKey(trueBranchBegin);
            PathFeatures trueBranchFeatures = branches.get(trueBranchBegin);
            featureVector.addAll(trueBranchFeatures.encodeFeatures(categoryToBehavior));

            assert branches.containsKey(falseBranchBegin);
            PathFeatures falseBranchFeatures = branches.get(falseBranchBegin);
            featureVector.addAll(falseBranchFeatures.encodeFeatures(categoryToBehavior));
        } else {
            GraalError.shouldNotReachHere("Providing features for the currently unsupported control split: " + node.getNodeClass().toString());
        }

        return featureVector;
    }

    /**
     * Writes all features in this object to the given serializer.
     * 
     * @param serializer a {@link FeatureSerializer} object used to store feature data.
     */
    @Override
    public void serializeFeatures(FeatureSerializer serializer) {
        // Serialize all features (except otherwise specified ones).
        serializeFields(ControlSplitFeatures.class, serializer);
    }

    @Override
    protected List<Field> getOrderedFields() {
        // The following fields are explicitly handled.
        List<String> fieldBlacklist = List.of("branches", "branchesOrder",
                        "label", "labelCount", "orderedFeatures", "orderedEncoderFeatures", "featureName",
                        "subfeatureName", "subfeatureOrder");
        return getFieldsExcluding(ControlSplitFeatures.class, fieldBlacklist);
    }

    /**
     * Sets the features' label values and counts.
     */
    public void setLabel(EconomicMap<Integer, Double> newLabel, EconomicMap<Integer, Long> newLabelCount) {
        label = newLabel;
        labelCount = newLabelCount;
    }

    /**
     * Returns the depth for nested if statements of the given node.
     * 
     * @return the csDepth
     */
    public int getCsDepth() {
        return csDepth.getValue();
    }

    /**
     * Returns the parent control split node that the current Node follows.
     * 
     * @return the parent {@link ControlSplitNode}
     */
    public ControlSplitNode getParent() {
        return parent;
    }

    /**
     * Returns the current control split Node.
     * 
     * @return the node
     */
    public ControlSplitNode getNode() {
        return node;
    }

    /**
     * Returns the block which the current Node resides in.
     * 
     * @return the block
     */
    public HIRBlock getBlock() {
        return block;
    }

    /**
     * Returns the node's class.
     * 
     * @return the csType
     */
    public Class<? extends Node> getCsType() {
        return csType.getNodeClass();
    }

    /**
     * Returns the condition's class of the control split node.
     * 
     * @return the csConditionType
     */
    public Class<? extends Node> getCsConditionType() {
        return csConditionType.getNodeClass();
    }

    /**
     * Returns the amount of loops enveloping the given node.
     * 
     * @return the loopDepth
     */
    public int getLoopDepth() {
        return loopDepth.getValue();
    }

    /**
     * Returns the depth for domination of the given node.
     * 
     * @return the dominatorDepth
     */
    public int getDominatorDepth() {
        return dominatorDepth.getValue();
    }

    /**
     * Returns the total count of predecessors of this particular control split node.
     * 
     * @return the predecessorsCount
     */
    public int getPredecessorsCount() {
        return predecessorsCount.getValue();
    }

    /**
     * Returns a specific branch out of this control split node. The branch is fetched by the start
     * position node of the path.
     * 
     * @param branchStartNode the start node of the branch
     * @return the branch features found out in this control split node
     */
    public PathFeatures getBranch(AbstractBeginNode branchStartNode) {
        if (!branches.containsKey(branchStartNode)) {
            // VMError.shouldNotReachHere is expected to throw, so a missing branch is never
            // returned as null.
            VMError.shouldNotReachHere("Can not fetch branch features: invalid branch begin node specified " + branchStartNode);
        }
        return branches.get(branchStartNode);
    }

    /**
     * Returns the estimated assembly size for the block that starts at the current Node.
     * 
     * @return the estimatedAssemblySize
     */
    public int getBlockEstimatedAssemblySize() {
        return blockEstimatedAssemblySize.getValue();
    }

    /**
     * Returns the estimated CPU cycles for the block that starts at the current Node.
     * 
     * @return the estimatedCPUCycles
     */
    public int getBlockEstimatedCPUCycles() {
        return blockEstimatedCPUCycles.getValue();
    }

    /**
     * Returns the estimated cheap CPU cycles for the block that starts at the current Node.
     * 
     * @return the estimatedCPUCheap
     */
    public int getBlockEstimatedCPUCheap() {
        return blockEstimatedCPUCheap.getValue();
    }

    /**
     * Returns the estimated expensive CPU cycles for the block that starts at the current Node.
     * 
     * @return the estimatedCPUExpensive
     */
    public int getBlockEstimatedCPUExpensive() {
        return blockEstimatedCPUExpensive.getValue();
    }

    /**
     * Returns histogram of dataflow nodes of the block which starts at this node.
     * 
     * @return the dataflow histogram
     */
    public EconomicMap<Class<? extends Node>, Integer> getBlockDataFlowHistogram() {
        return blockDataFlowHistogram.getHistogram();
    }

    /**
     * Returns the histogram of the predecessors' dataflow node types.
     *
     * @return histogram of predecessors's dataflow node types
     */
    public EconomicMap<Class<? extends Node>, Integer> getPredecessorsDataFlowHistogram() {
        return predecessorsDataFlowHistogram.getHistogram();
    }

    /**
     * Utility method to get a node's position from the byte code it originates from.
     *
     * @param node node to be positioned
     * @return position of node in the bytecode
     */
    private static int getNodeSourcePosition(Node node) {
        NodeSourcePosition nSP = node.getNodeSourcePosition();
        // A node without a source position gets -1 instead of a bytecode index.
        return nSP != null ? nSP.getBCI() : -1;
    }

    @Override
    public long getLabelCount() {
        long labelCountSum = 0;
        // Assumes setLabel has supplied a non-null count map; with no labels set this throws
        // NullPointerException. With counts 3 and 5 the sum is 8.
        for (long count : labelCount.getValues()) {
            labelCountSum += count;
        }
        return labelCountSum;
    }
}
