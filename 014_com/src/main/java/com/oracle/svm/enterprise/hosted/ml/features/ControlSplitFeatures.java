/*
 * Collects machine-learning features for one control split node in a compiler graph. The
 * constructor wraps scalar and categorical values about the split and its block in feature
 * objects. Per-successor path features are added afterwards through addBranch, and a label is
 * attached later through setLabel. toModel flattens the annotated fields in index order and then
 * appends the true-successor and false-successor path features. Both branches must therefore be
 * added before toModel runs, and toModel accepts only IfNode splits.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatureOrder;
import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.GraphMLFeaturesSerializationWriterProvider;
import com.oracle.svm.shared.util.VMError;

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
 * Stores features for a {@code Control Split Node}.
 */
public class ControlSplitFeatures extends GraphMLFeatures implements ControlSplitLabel {

    private final ResolvedJavaMethod originMethod;
    private final ControlSplitNode node;
    private final ControlSplitNode parent;
    /**
     * Kept for getBlock; the block-level estimates below are passed to the constructor separately
     * rather than computed from this block.
     */
    private final HIRBlock block;

    /**
     * The index values fix where each wrapped feature lands in the toModel vector: categorical and
     * histogram fields expand to one entry per encoder category, number fields to a single entry.
     */
    @GraphMLFeatureOrder(index = 1)
    private final GraphMLCategoricalFeature csType;
    @GraphMLFeatureOrder(index = 2)
    private final GraphMLCategoricalFeature csConditionType;
    @GraphMLFeatureOrder(index = 3)
    private final GraphMLNumberFeature csDepth;
    @GraphMLFeatureOrder(index = 4)
    private final GraphMLNumberFeature loopDepth;
    @GraphMLFeatureOrder(index = 5)
    private final GraphMLNumberFeature dominatorDepth;
    @GraphMLFeatureOrder(index = 6)
    private GraphMLNumberFeature blockEstimatedAssemblySize;
    @GraphMLFeatureOrder(index = 7)
    private GraphMLNumberFeature blockEstimatedCPUCycles;
    @GraphMLFeatureOrder(index = 8)
    private GraphMLNumberFeature blockEstimatedCPUCheap;
    @GraphMLFeatureOrder(index = 9)
    private GraphMLNumberFeature blockEstimatedCPUExpensive;
    @GraphMLFeatureOrder(index = 10)
    private final GraphMLHistogramFeature blockDataFlowHistogram;
    @GraphMLFeatureOrder(index = 11)
    private final GraphMLNumberFeature predecessorsCount;
    @GraphMLFeatureOrder(index = 12)
    private final GraphMLHistogramFeature predecessorsDataFlowHistogram;
    /**
     * Path features per successor begin node, filled by addBranch; putting the same begin node
     * twice replaces the earlier entry.
     */
    private final EconomicMap<AbstractBeginNode, PathFeatures> branches;
    /**
     * Bytecode indices of the successors: true then false for an IfNode, otherwise in successors()
     * order, with -1 where a successor has no source position. It stays empty when the split
     * itself has no source position.
     */
    private final List<Integer> branchesOrder;

    /**
     * Null until setLabel is called; labeled() treats a null or empty map as unlabeled.
     */
    private EconomicMap<Integer, Double> label;
    private EconomicMap<Integer, Long> labelCount;

    /**
     * Reflected once for the class and shared by every instance; handed to the superclass in
     * toModel to produce the scalar part of the vector.
     */
    private static final List<Field> orderedFeatures = getOrderedFeaturesFields(ControlSplitFeatures.class);
    /**
     * Fields of categorical or histogram type, the ones whose encoding needs a category list from
     * the encoders map.
     */
    private static final List<Field> orderedEncoderFeatures = getEncoderFeatureFields(ControlSplitFeatures.class, List.of(GraphMLCategoricalFeature.class, GraphMLHistogramFeature.class));

    private static final String featureName = ControlSplitFeatures.class.getSimpleName();
    /**
     * These strings match the field names branches and branchesOrder, which
     * getSerializableNonFeatures also lists by name.
     */
    private static final String subfeatureName = "branches";
    private static final String subfeatureOrder = "branchesOrder";

    /**
     * Wraps each raw argument in its feature type and starts with no branches and no label. The
     * branch order is derived here, so the node's successors must already be attached.
     */
    public ControlSplitFeatures(ResolvedJavaMethod originMethod, ControlSplitNode node, ControlSplitNode parent, Class<? extends ControlSplitNode> csType, Class<? extends LogicNode> csConditionType, int csDepth, int loopDepth, int dominatorDepth, HIRBlock block, int blockEstimatedAssemblySize,
                    int blockEstimatedCPUCycles, int blockEstimatedCPUCheap, int blockEstimatedCPUExpensive,
                    EconomicMap<Class<?>, Integer> blockDataflowHistogram, int predecessorsCount, EconomicMap<Class<?>, Integer> predecessorsDataflowHistogram) {

        this.originMethod = originMethod;
        this.node = node;
        this.parent = parent;

        this.csType = new GraphMLCategoricalFeature(csType);
        this.csConditionType = new GraphMLCategoricalFeature(csConditionType);

        this.csDepth = new GraphMLNumberFeature(csDepth);
        this.loopDepth = new GraphMLNumberFeature(loopDepth);
        this.dominatorDepth = new GraphMLNumberFeature(dominatorDepth);

        this.block = block;

        this.blockEstimatedAssemblySize = new GraphMLNumberFeature(blockEstimatedAssemblySize);
        this.blockEstimatedCPUCycles = new GraphMLNumberFeature(blockEstimatedCPUCycles);
        this.blockEstimatedCPUCheap = new GraphMLNumberFeature(blockEstimatedCPUCheap);
        this.blockEstimatedCPUExpensive = new GraphMLNumberFeature(blockEstimatedCPUExpensive);
        this.blockDataFlowHistogram = new GraphMLHistogramFeature(blockDataflowHistogram);

        this.predecessorsCount = new GraphMLNumberFeature(predecessorsCount);
        this.predecessorsDataFlowHistogram = new GraphMLHistogramFeature(predecessorsDataflowHistogram);

        this.branches = EconomicMap.create(Equivalence.DEFAULT);
        this.branchesOrder = new ArrayList<>();

        this.label = null;
        this.labelCount = null;

        // Without a source position on the split itself, no branch BCIs are recorded.
        if (this.node.getNodeSourcePosition() != null) {
            // For an IfNode the order is fixed as true then false, the same order in which toModel
            // appends branch features.
            if (this.node instanceof IfNode ifNode) {
                branchesOrder.add(getNodeSourcePosition(ifNode.trueSuccessor()));
                branchesOrder.add(getNodeSourcePosition(ifNode.falseSuccessor()));
            } else {
                for (Node successor : this.node.successors()) {
                    branchesOrder.add(getNodeSourcePosition(successor));
                }
            }
        }
    }

    /**
     * Bundles one successor's path statistics into a PathFeatures and stores it under that
     * successor's begin node. toModel and getBranch look it up by the same node, so the key must
     * be the IfNode's trueSuccessor or falseSuccessor object itself.
     */
    public void addBranch(AbstractBeginNode branchBeginNode, List<HIRBlock> brPath, Class<? extends Node> brHeader, int brMaxCSDepth, int brLoopDepth, int brMaxLoopDepth, int brBlocks,
                    int brEstimatedAssemblySize, int brEstimatedCPUCycles, int brEstimatedCPUCheap, int brEstimatedCPUExpensive, List<ResolvedJavaMethod> brInvokes,
                    EconomicMap<Class<?>, Integer> branchHistogram) {

        PathFeatures brFeatures = new PathFeatures(brPath, brHeader, brMaxCSDepth, brLoopDepth, brMaxLoopDepth, brBlocks, brEstimatedAssemblySize, brEstimatedCPUCycles, brEstimatedCPUCheap, brEstimatedCPUExpensive, brInvokes, branchHistogram);
        branches.put(branchBeginNode, brFeatures);
    }

    /**
     * True only after setLabel has supplied two non-null, non-empty maps; an empty map passed to
     * setLabel still leaves the split unlabeled.
     */
    public boolean labeled() {
        return label != null && labelCount != null && label.size() > 0 && labelCount.size() > 0;
    }

    /**
     * Example: a categorical field over 4 categories and a histogram over 10 contribute 4 and 10
     * entries, each number field adds 1, and the true and false branch vectors follow. The layout
     * the model sees therefore depends on both the field indices and the encoders' category lists.
     */
    @Override
    public List<Float> toModel(EconomicMap<String, List<String>> encoders) {
        List<Float> features = super.getOrderedMLCompilationFeatureValues(orderedFeatures, encoders);

        if (this.node instanceof IfNode) {
            AbstractBeginNode trueSuccessor = ((IfNode) node).trueSuccessor();
            // Both successors must have been registered through addBranch before this call.
            assert branches.containsKey(trueSuccessor);
            features.addAll(branches.get(trueSuccessor).toModel(encoders));

            AbstractBeginNode falseSuccessor = ((IfNode) node).falseSuccessor();
            assert branches.containsKey(falseSuccessor);
            features.addAll(branches.get(falseSuccessor).toModel(encoders));
        } else {
            // Any split other than IfNode is rejected here.
            GraalError.shouldNotReachHere("Providing features for the currently unsupported control split: " + this.node.getNodeClass().toString());
        }

        return features;
    }

    public void toJson(GraphMLFeaturesSerializationWriterProvider provider) {
        toJsonUtil(ControlSplitFeatures.class, provider);
    }

    /**
     * Lists by name the fields that are serialized alongside the features although they are not
     * model features; each name must match its field declaration exactly.
     */
    protected List<Field> getSerializableNonFeatures() {
        return getFieldsByName(ControlSplitFeatures.class, List.of("branches", "branchesOrder", "label", "labelCount", "orderedFeatures", "orderedEncoderFeatures", "featureName",
                        "subfeatureName", "subfeatureOrder"));
    }

    @Override
    public void setLabel(EconomicMap<Integer, Double> csLabel, EconomicMap<Integer, Long> csLabelCount) {
        this.label = csLabel;
        this.labelCount = csLabelCount;
    }

    public int getCsDepth() {
        return csDepth.getValue();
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
        return csType.getValue();
    }

    public Class<? extends Node> getCsConditionType() {
        return csConditionType.getValue();
    }

    public int getLoopDepth() {
        return loopDepth.getValue();
    }

    public int getDominatorDepth() {
        return dominatorDepth.getValue();
    }

    public int getPredecessorsCount() {
        return predecessorsCount.getValue();
    }

    /**
     * Reports a shouldNotReachHere error for a begin node never passed to addBranch, instead of
     * returning null.
     */
    public PathFeatures getBranch(AbstractBeginNode branch) {
        if (!branches.containsKey(branch)) {
            VMError.shouldNotReachHere("Can not fetch branch features: invalid branch begin node specified " + branch);
        }

        return branches.get(branch);
    }

    public int getBlockEstimatedAssemblySize() {
        return blockEstimatedAssemblySize.getValue();
    }

    public int getBlockEstimatedCPUCycles() {
        return blockEstimatedCPUCycles.getValue();
    }

    public int getBlockEstimatedCPUCheap() {
        return blockEstimatedCPUCheap.getValue();
    }

    public int getBlockEstimatedCPUExpensive() {
        return blockEstimatedCPUExpensive.getValue();
    }

    public EconomicMap<Class<?>, Integer> getBlockDataFlowHistogram() {
        return blockDataFlowHistogram.getValue();
    }

    public EconomicMap<Class<?>, Integer> getPredecessorsDataFlowHistogram() {
        return predecessorsDataFlowHistogram.getValue();
    }

    /**
     * Returns -1 when the successor has no source position, so branchesOrder keeps exactly one
     * entry per successor.
     */
    private static int getNodeSourcePosition(Node successor) {
        NodeSourcePosition sourcePosition = successor.getNodeSourcePosition();
        return sourcePosition != null ? sourcePosition.getBCI() : -1;
    }

    @Override
    public long getLabelCount() {
        long total = 0;

        for (long count : labelCount.getValues()) {
            total += count;
        }

        return total;
    }
}
