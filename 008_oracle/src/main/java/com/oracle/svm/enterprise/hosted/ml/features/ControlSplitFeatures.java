/*
 * Collects the features of one control-split node in a compiled graph and of each path leaving it.
 * The constructor wraps scalar, class and histogram inputs into feature objects tagged with
 * @OrderedFeature, records successor BCIs and leaves the record unlabeled; addBranch then attaches
 * one PathFeatures per successor begin node. encode emits this record's ordered fields followed by
 * the true and then the false branch, and supports only IfNode splits. label later attaches the
 * target maps, and serialization reflects over the fields minus the branch containers, label maps
 * and static metadata.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.AbstractFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.OrderedFeature;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.FeatureEncoder;
import com.oracle.svm.core.util.VMError;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.cfg.HIRBlock;

public class ControlSplitFeatures extends AbstractFeatures {

    private final ResolvedJavaMethod originMethod;
    private final ControlSplitNode node;
    private final ControlSplitNode parent;
    private final HIRBlock block;

    /**
     * Order values run from 1 to 12 with no gaps or repeats; a new ordered feature needs its own
     * value.
     */
    @OrderedFeature(order = 1) private final ClassFeature csType;
    // Type of the condition that is used in that split
    @OrderedFeature(order = 2) private final ClassFeature csConditionType;
    @OrderedFeature(order = 3) private final IntFeature csDepth;
    @OrderedFeature(order = 4) private final IntFeature loopDepth;
    @OrderedFeature(order = 5) private final IntFeature dominatorDepth;
    // Estimated block size and CPU cost
    @OrderedFeature(order = 6) private IntFeature blockEstimatedAssemblySize;
    @OrderedFeature(order = 7) private IntFeature blockEstimatedCPUCycles;
    @OrderedFeature(order = 8) private IntFeature blockEstimatedCPUCheap;
    @OrderedFeature(order = 9) private IntFeature blockEstimatedCPUExpensive;
    // Histogram of data flow operations in current block
    @OrderedFeature(order = 10) private final HistogramFeature blockDataFlowHistogram;
    @OrderedFeature(order = 11) private final IntFeature predecessorsCount;
    // Histogram of data flow operations in predecessor blocks
    @OrderedFeature(order = 12) private final HistogramFeature predecessorsDataFlowHistogram;

    /**
     * Keyed by successor begin node with equals-based lookup; filled by addBranch and read by
     * encode and getBranch.
     */
    private final EconomicMap<AbstractBeginNode, PathFeatures> branches;
    /**
     * Successor BCIs, -1 where a successor has no source position; stays empty if the split node
     * itself has none.
     */
    private final List<Integer> branchesOrder;

    /** -------- Fields to be set when labeling  */
    private EconomicMap<Integer, Double> label;
    private EconomicMap<Integer, Long> labelCount;

    /** -------- Resources for serialization */
    private static final List<Field> orderedFeatures;
    private static final List<Field> orderedEncoderFeatures;

    /**
     * subfeatureName and subfeatureOrder must equal the names of the branches and branchesOrder
     * fields, because getSerializedFields excludes fields by these strings.
     */
    private static final String featureName = ControlSplitFeatures.class.getSimpleName();
    private static final String subfeatureName = "branches";
    private static final String subfeatureOrder = "branchesOrder";

    static {
        orderedFeatures = getOrderedFeatures(ControlSplitFeatures.class);
        // The encoder list is restricted to fields of the ClassFeature and HistogramFeature types.
        orderedEncoderFeatures = getOrderedEncoderFeatures(ControlSplitFeatures.class, List.of(ClassFeature.class, HistogramFeature.class));
    }

    /** -------- Constructor  */

    public ControlSplitFeatures(ResolvedJavaMethod originMethod, ControlSplitNode node, ControlSplitNode parent, Class<? extends ControlSplitNode> csType, Class<? extends LogicNode> csCondition,
                                int csDepth, int loopDepth, int dominatorDepth, HIRBlock block, int blockEstimatedAssemblySize,
                                int blockEstimatedCPUCycles, int blockEstimatedCPUCheap, int blockEstimatedCPUExpensive,
                                EconomicMap<Class<? extends Node>, Integer> blockDataFlowHistogram, int predecessorsCount,
                                EconomicMap<Class<? extends Node>, Integer> predecessorsDataFlowHistogram) {
        this.originMethod = originMethod;
        this.node = node;
        this.parent = parent;

        this.csType = new ClassFeature(csType);
        this.csConditionType = new ClassFeature(csCondition);
        this.csDepth = new IntFeature(csDepth);
        this.loopDepth = new IntFeature(loopDepth);
        this.dominatorDepth = new IntFeature(dominatorDepth);

        this.block = block;
        this.blockEstimatedAssemblySize = new IntFeature(blockEstimatedAssemblySize);
        this.blockEstimatedCPUCycles = new IntFeature(blockEstimatedCPUCycles);
        this.blockEstimatedCPUCheap = new IntFeature(blockEstimatedCPUCheap);
        this.blockEstimatedCPUExpensive = new IntFeature(blockEstimatedCPUExpensive);
        this.blockDataFlowHistogram = new HistogramFeature(blockDataFlowHistogram);
        this.predecessorsCount = new IntFeature(predecessorsCount);
        this.predecessorsDataFlowHistogram = new HistogramFeature(predecessorsDataFlowHistogram);

        this.branches = EconomicMap.create(Equivalence.DEFAULT);
        this.branchesOrder = new ArrayList<>();

        this.label = null;
        this.labelCount = null;

        /*
         * Order the child branch features by the BCI of the successors (-1 if unknown)
         */
        if (this.node.getNodeSourcePosition() != null) {
            // An IfNode contributes its true then its false successor, the same order encode uses;
            // other splits follow successors() order. Example: a true successor at bci 12 and a
            // false one without position give [12, -1].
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

    /** --------- Add paths to this node */

    public void addBranch(AbstractBeginNode successor, List<HIRBlock> path, Class<? extends Node> headerType, int maxCSDepth, int loopDepth,
                          int maxLoopDepth, int blocks, int estimatedAssemblySize, int estimatedCPUCycles, int estimatedCPUCheap, int estimatedCPUExpensive,
                          List<ResolvedJavaMethod> calledMethods, EconomicMap<Class<? extends Node>, Integer> histogram) {
        // A second call with the same successor replaces the earlier PathFeatures, since put
        // overwrites the entry.
        PathFeatures branch = new PathFeatures(path, headerType, maxCSDepth, loopDepth, maxLoopDepth, blocks, estimatedAssemblySize, estimatedCPUCycles, estimatedCPUCheap, estimatedCPUExpensive, calledMethods, histogram);
        branches.put(successor, branch);
    }

    /** --------- AbstractFeatures */

    @Override
    public boolean isLabeled() {
        // Both maps must be non-null and non-empty; a record labeled with an empty map still
        // counts as unlabeled.
        return label != null && labelCount != null && label.size() > 0 && labelCount.size() > 0;
    }

    @Override
    public List<Integer> encode(EconomicMap<String, List<String>> histogramMap) {
        // For an IfNode the result is this record's ordered fields, then the true branch's vector,
        // then the false branch's, so its length is the own part plus the two path vectors.
        List<Integer> vector = super.encodeFields(orderedFeatures, histogramMap);

        /* Serialize features of each branch in the ordered layout */
        if (node instanceof IfNode) {
            AbstractBeginNode trueSuccessor = ((IfNode) node).trueSuccessor();
            // The assert acts only with assertions enabled; otherwise a missing successor gives
            // null here and the encode call throws NullPointerException.
            assert branches.containsKey(trueSuccessor);
            vector.addAll(branches.get(trueSuccessor).encode(histogramMap));

            AbstractBeginNode falseSuccessor = ((IfNode) node).falseSuccessor();
            assert branches.containsKey(falseSuccessor);
            vector.addAll(branches.get(falseSuccessor).encode(histogramMap));
        } else {
            // Any split other than IfNode ends in an error instead of a vector.
            GraalError.shouldNotReachHere("Providing features for the currently unsupported control split: " + node.getNodeClass().toString());
        }

        return vector;
    }

    @Override
    public void serialize(FeatureEncoder encoder) {
        serializeFields(ControlSplitFeatures.class, encoder);
    }

    @Override
    protected List<Field> getSerializedFields() {
        // Excludes the branch containers, label maps and static metadata by field name; renaming
        // any of these fields requires updating this list.
        return getFieldsExcluding(ControlSplitFeatures.class,
                List.of(
                subfeatureName, subfeatureOrder, "label", "labelCount",
                "orderedFeatures", "orderedEncoderFeatures",
                "featureName", "subfeatureName", "subfeatureOrder"
                ));
    }

    /** ---------- Label and serialization flow */

    public void label(EconomicMap<Integer, Double> label, EconomicMap<Integer, Long> labelCount) {
        // Stores the maps as given, without copying; later changes by the caller stay visible.
        this.label = label;
        this.labelCount = labelCount;
    }

    /** ---------- Fetch data  */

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
        return csType.getNodeClass();
    }

    public Class<? extends Node> getCsConditionType() {
        return csConditionType.getNodeClass();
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

    public PathFeatures getBranch(AbstractBeginNode branchBegin) {
        // An unknown begin node fails through VMError instead of returning null.
        if (!branches.containsKey(branchBegin)) {
            VMError.shouldNotReachHere("Can not fetch branch features: invalid branch begin node specified " + branchBegin);
        }
        return branches.get(branchBegin);
    }

    /** Fetch node source position data  */

    private static int getNodeSourcePosition(Node node) {
        // Returns the node's bytecode index, or -1 when it carries no source position.
        NodeSourcePosition position = node.getNodeSourcePosition();
        return position != null ? position.getBCI() : -1;
    }
}
