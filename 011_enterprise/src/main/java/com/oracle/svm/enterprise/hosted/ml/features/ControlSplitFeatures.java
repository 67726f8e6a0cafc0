/*
 * Collects features for one control split node and the code paths that follow its successors, then
 * flattens them into a float vector. The constructor stores the split's own values and records one
 * bytecode index per successor. addBranch then attaches a PathFeatures for each successor begin
 * node. extractFeatures supports only IfNode splits: it writes the split's ordered features, then
 * the true path's vector, then the false path's vector. Label maps arrive through setLabel and
 * feed hasLabels and getLabelCount.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.FeatureOrder;
import com.oracle.graal.compiler.enterprise.ml.features.Features;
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
 * Represents features of the {@link ControlSplitNode}.
 */
public class ControlSplitFeatures extends Features implements Labeled {
    /**
     * Built once from this class's fields by the inherited helper and shared by all instances;
     * extractFeatures passes it to extractOrderedFeatures.
     */
    private static final List<Field> orderedFeatures = getOrderedFeatures(ControlSplitFeatures.class);
    /**
     * Collects the categorical and histogram features, the only types whose encode guarantees a
     * non-null category list and fails without one.
     */
    private static final List<Field> orderedEncoderFeatures = getOrderedEncoderFeatures(ControlSplitFeatures.class, List.of(CategoricalFeature.class, HistogramFeature.class));
    private static final String featureName = ControlSplitFeatures.class.getSimpleName();
    /**
     * Field names kept as constants so that getSerializedFields can leave the per-branch map and
     * its order list out of serialization.
     */
    private static final String subfeatureName = "branches";
    private static final String subfeatureOrder = "branchesOrder";

    private final ControlSplitNode node;
    private final ControlSplitNode parent;
    private final HIRBlock block;
    private final ResolvedJavaMethod originMethod;

    /**
     * Encoded one-hot by comparing each category string with Class.toString(), so categories must
     * look like "class jdk.graal.compiler.nodes.IfNode". A type that matches no category yields a
     * run of zeros.
     */
    @FeatureOrder(order = 1) private final CategoricalFeature csType;
    @FeatureOrder(order = 2) private final CategoricalFeature csConditionType;
    @FeatureOrder(order = 3) private final IntegerFeature csDepth;
    @FeatureOrder(order = 4) private final IntegerFeature loopDepth;
    @FeatureOrder(order = 5) private final IntegerFeature dominatorDepth;
    @FeatureOrder(order = 6) private IntegerFeature blockEstimatedAssemblySize;
    @FeatureOrder(order = 7) private IntegerFeature blockEstimatedCPUCycles;
    @FeatureOrder(order = 8) private IntegerFeature blockEstimatedCPUCheap;
    @FeatureOrder(order = 9) private IntegerFeature blockEstimatedCPUExpensive;
    @FeatureOrder(order = 10) private final HistogramFeature blockDataFlowHistogram;
    @FeatureOrder(order = 11) private final IntegerFeature predecessorsCount;
    @FeatureOrder(order = 12) private final HistogramFeature predecessorsDataFlowHistogram;

    /**
     * Keyed by the successor's begin node and filled only by addBranch. Adding the same begin node
     * twice replaces the earlier PathFeatures.
     */
    private final EconomicMap<AbstractBeginNode, PathFeatures> branches;
    /**
     * Bytecode indices of the successors in the order they are added; -1 marks a successor without
     * a source position.
     */
    private final List<Integer> branchesOrder;

    /**
     * Both label maps stay null until setLabel runs, which makes hasLabels false.
     */
    private EconomicMap<Integer, Double> label;
    private EconomicMap<Integer, Long> labelCount;

    public ControlSplitFeatures(ResolvedJavaMethod originMethod, ControlSplitNode node, ControlSplitNode parent, Class<? extends ControlSplitNode> type, Class<? extends LogicNode> conditionType,
                                int csDepth, int loopDepth, int dominatorDepth, HIRBlock block, int blockEstimatedAssemblySize, int blockEstimatedCPUCycles,
                                int blockEstimatedCPUCheap, int blockEstimatedCPUExpensive, EconomicMap<Class<?>, Integer> blockDataFlowHistogram, int predecessorsCount,
                                EconomicMap<Class<?>, Integer> predecessorsDataFlowHistogram) {
        this.originMethod = originMethod;
        this.node = node;
        this.parent = parent;
        this.csType = new CategoricalFeature(type);
        this.csConditionType = new CategoricalFeature(conditionType);
        this.csDepth = new IntegerFeature(csDepth);
        this.loopDepth = new IntegerFeature(loopDepth);
        this.dominatorDepth = new IntegerFeature(dominatorDepth);
        this.block = block;
        this.blockEstimatedAssemblySize = new IntegerFeature(blockEstimatedAssemblySize);
        this.blockEstimatedCPUCycles = new IntegerFeature(blockEstimatedCPUCycles);
        this.blockEstimatedCPUCheap = new IntegerFeature(blockEstimatedCPUCheap);
        this.blockEstimatedCPUExpensive = new IntegerFeature(blockEstimatedCPUExpensive);
        this.blockDataFlowHistogram = new HistogramFeature(blockDataFlowHistogram);
        this.predecessorsCount = new IntegerFeature(predecessorsCount);
        this.predecessorsDataFlowHistogram = new HistogramFeature(predecessorsDataFlowHistogram);

        this.branches = EconomicMap.create(Equivalence.DEFAULT);
        this.branchesOrder = new ArrayList<>();
        this.label = null;
        this.labelCount = null;

        // If the split itself has no source position, branchesOrder is left empty.
        if (this.node.getNodeSourcePosition() != null) {
            // An If records its true successor before its false one, the same order
            // extractFeatures uses for the branch vectors.
            if (this.node instanceof IfNode ifNode) {
                branchesOrder.add(getNodeSourcePosition(ifNode.trueSuccessor()));
                branchesOrder.add(getNodeSourcePosition(ifNode.falseSuccessor()));
            } else {
                // Any other split records its successors in the order successors() returns them.
                for (Node successor : this.node.successors()) {
                    branchesOrder.add(getNodeSourcePosition(successor));
                }
            }
        }
    }

    public void addBranch(AbstractBeginNode branchBegin, List<HIRBlock> branchPath, Class<? extends Node> branchBeginType, int branchMaxDepth, int branchLoopDepth, int branchMaxLoopDepth, int branchBlocks,
                          int estimatedAssemblySize, int estimatedCPUCycles, int estimatedCPUCheap, int estimatedCPUExpensive,
                          List<ResolvedJavaMethod> invokes, EconomicMap<Class<?>, Integer> branchHProfile) {
        PathFeatures branch = new PathFeatures(branchPath, branchBeginType, branchMaxDepth, branchLoopDepth, branchMaxLoopDepth, branchBlocks,
                estimatedAssemblySize, estimatedCPUCycles, estimatedCPUCheap, estimatedCPUExpensive, invokes, branchHProfile);

        branches.put(branchBegin, branch);
    }

    @Override
    public void setLabel(EconomicMap<Integer, Double> label, EconomicMap<Integer, Long> labelCount) {
        this.label = label;
        this.labelCount = labelCount;
    }

    /**
     * Adds up every value in labelCount, for example {0: 30, 1: 70} gives 100. setLabel must run
     * first, because labelCount is null before that.
     */
    @Override
    public long getLabelCount() {
        long labelCount = 0;
        for (long trueSuccessorExecutions : this.labelCount.getValues()) {
            labelCount += trueSuccessorExecutions;
        }
        return labelCount;
    }

    /**
     * True only when both maps are set and neither is empty.
     */
    public boolean hasLabels() {
        return (label != null && labelCount != null && label.size() > 0 && labelCount.size() > 0);
    }

    @Override
    public List<Float> extractFeatures(EconomicMap<String, List<String>> categories) {
        // The result is the split's own features followed by the true branch's vector and then the
        // false branch's vector. A model therefore sees a fixed layout only if every path encodes
        // with the same category lists.
        List<Float> features = this.extractOrderedFeatures(orderedFeatures, categories);
        if (node instanceof IfNode) {
            AbstractBeginNode trueSuccesor = ((IfNode) node).trueSuccessor();
            // Both successors must have been registered through addBranch. The assert checks this
            // only when assertions are enabled.
            assert branches.containsKey(trueSuccesor);
            features.addAll(branches.get(trueSuccesor).extractFeatures(categories));

            AbstractBeginNode falseSuccesor = ((IfNode) node).falseSuccessor();
            assert branches.containsKey(falseSuccesor);
            features.addAll(branches.get(falseSuccesor).extractFeatures(categories));
        } else {
            // for now features should not be extracted for the currently unsupported control splits
            GraalError.shouldNotReachHere("Providing features for the currently unsupported control split: " + node.getNodeClass().toString());
        }

        return features;
    }

    public void serialize(FeatureSerializer serializer) {
        this.serializeFields(ControlSplitFeatures.class, serializer);
    }

    /**
     * Leaves out the branch map and its order list, both label maps, and the static helper fields.
     * Everything else declared in this class is serialized.
     */
    protected List<Field> getSerializedFields() {
        return getFieldsExcept(ControlSplitFeatures.class, List.of(subfeatureName, subfeatureOrder, "label", "labelCount", "orderedFeatures", "orderedEncoderFeatures", "featureName", "subfeatureName", "subfeatureOrder"));
    }

    public int getCsDepth() {
        return this.csDepth.getValue();
    }

    public ControlSplitNode getParent() {
        return parent;
    }

    public ControlSplitNode getNode() {
        return node;
    }

    public HIRBlock getBlock() {
        return block;
    }

    public Class<? extends Node> getCsType() {
        return this.csType.getValue();
    }

    public Class<? extends Node> getCsConditionType() {
        return this.csConditionType.getValue();
    }

    public int getLoopDepth() {
        return this.loopDepth.getValue();
    }

    public int getDominatorDepth() {
        return this.dominatorDepth.getValue();
    }

    public int getPredecessorsCount() {
        return this.predecessorsCount.getValue();
    }

    public PathFeatures getBranch(AbstractBeginNode branchBegin) {
        // An unknown begin node raises an error instead of returning null.
        if (!branches.containsKey(branchBegin)) {
            VMError.shouldNotReachHere("Can not fetch branch features: invalid branch begin node specified " + branchBegin);
        }
        return branches.get(branchBegin);
    }

    public int getBlockEstimatedAssemblySize() {
        return this.blockEstimatedAssemblySize.getValue();
    }

    public int getBlockEstimatedCPUCycles() {
        return this.blockEstimatedCPUCycles.getValue();
    }

    public int getBlockEstimatedCPUCheap() {
        return this.blockEstimatedCPUCheap.getValue();
    }

    public int getBlockEstimatedCPUExpensive() {
        return this.blockEstimatedCPUExpensive.getValue();
    }

    public EconomicMap<Class<?>, Integer> getBlockDataFlowHistogram() {
        return blockDataFlowHistogram.getValue();
    }

    public EconomicMap<Class<?>, Integer> getPredecessorsDataFlowHistogram() {
        return predecessorsDataFlowHistogram.getValue();
    }

    /**
     * Returns the bytecode index, or -1 when the node has no source position.
     */
    private static int getNodeSourcePosition(Node node) {
        NodeSourcePosition sourcePosition = node.getNodeSourcePosition();
        return (sourcePosition != null) ? sourcePosition.getBCI() : -1;
    }
}
