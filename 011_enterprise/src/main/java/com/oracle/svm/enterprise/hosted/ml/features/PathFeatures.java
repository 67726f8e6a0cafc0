/*
 * Describes one path that starts at a control split successor. It holds eleven ordered features: a
 * categorical begin-node type, eight integer estimates, the invoked methods and a node histogram.
 * ControlSplitFeatures creates one per successor in addBranch and appends each path's vector after
 * its own. The block list is kept with the features, though it is not one of them.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.FeatureOrder;
import com.oracle.graal.compiler.enterprise.ml.features.Features;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.FeatureSerializer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.AnnotationAccess;

public class PathFeatures extends Features {
    /**
     * Computed once per class from the annotated fields and shared by all instances.
     */
    private static final List<Field> orderedFeatures = getOrderedFeatures(PathFeatures.class);
    private static final List<Field> orderedEncoderFeatures = getOrderedEncoderFeatures(PathFeatures.class, List.of(CategoricalFeature.class, HistogramFeature.class));

    private final List<HIRBlock> path;

    @FeatureOrder(order = 1) private final CategoricalFeature header;
    @FeatureOrder(order = 2) private final IntegerFeature maxCSDepth;
    @FeatureOrder(order = 3) private final IntegerFeature loopDepth;
    @FeatureOrder(order = 4) private final IntegerFeature maxLoopDepth;
    @FeatureOrder(order = 5) private final IntegerFeature blocks;
    @FeatureOrder(order = 6) private final IntegerFeature estimatedAssemblySize;
    @FeatureOrder(order = 7) private final IntegerFeature estimatedCPUCycles;
    @FeatureOrder(order = 8) private final IntegerFeature estimatedCPUCheap;
    @FeatureOrder(order = 9) private final IntegerFeature estimatedCPUExpensive;
    @FeatureOrder(order = 10) private final InvokesFeature invokes;
    @FeatureOrder(order = 11) private final HistogramFeature branchHistogram;

    /**
     * Keeps the declared fields that carry FeatureOrder and whose type is CategoricalFeature or
     * HistogramFeature; for this class those are header and branchHistogram. getDeclaredFields
     * promises no particular order, so the result is not sorted by FeatureOrder.
     */
    public static List<Field> getEncoderFeatureFields(Class<? extends Features> featureClass) {
        return Arrays
                .stream(featureClass.getDeclaredFields())
                .filter(field -> AnnotationAccess.isAnnotationPresent(field, FeatureOrder.class))
                .filter(field -> CategoricalFeature.class.isAssignableFrom(field.getType()) || HistogramFeature.class.isAssignableFrom(field.getType()))
                .collect(Collectors.toList());
    }

    public PathFeatures(List<HIRBlock> path, Class<? extends Node> beginNode, int branchMaxDepth, int branchLoopDepth, int branchMaxLoopDepth, int branchBlocks, int estimatedAssemblySize,
                        int estimatedCPUCycles, int estimatedCPUCheap, int estimatedCPUExpensive, List<ResolvedJavaMethod> invokes, EconomicMap<Class<?>, Integer> branchHProfile) {
        this.path = path;
        // The begin node's class is encoded one-hot against category strings in Class.toString()
        // form.
        this.header = new CategoricalFeature(beginNode);
        this.maxCSDepth = new IntegerFeature(branchMaxDepth);
        this.loopDepth = new IntegerFeature(branchLoopDepth);
        this.maxLoopDepth = new IntegerFeature(branchMaxLoopDepth);
        this.blocks = new IntegerFeature(branchBlocks);
        this.estimatedAssemblySize = new IntegerFeature(estimatedAssemblySize);
        this.estimatedCPUCycles = new IntegerFeature(estimatedCPUCycles);
        this.estimatedCPUCheap = new IntegerFeature(estimatedCPUCheap);
        this.estimatedCPUExpensive = new IntegerFeature(estimatedCPUExpensive);
        // Only the size of the invoke list is encoded; three invoked methods give 3.0.
        this.invokes = new InvokesFeature(invokes);
        // The histogram adds one slot per category. Its class keys are matched by their toString()
        // form, and a category missing from the histogram gives 0.
        this.branchHistogram = new HistogramFeature(branchHProfile);
    }

    public boolean hasLabels() {
        return false;
    }

    @Override
    public List<Float> extractFeatures(EconomicMap<String, List<String>> categories) {
        return this.extractOrderedFeatures(orderedFeatures, categories);
    }

    public void serialize(FeatureSerializer serializer) {
        this.serializeFields(PathFeatures.class, serializer);
    }

    /**
     * Only the two static helper lists are left out, so the block path is serialized along with
     * the features.
     */
    protected List<Field> getSerializedFields() {
        return getFieldsExcept(PathFeatures.class, List.of("orderedFeatures", "orderedEncoderFeatures"));
    }

    public Class<? extends Node> getHeader() {
        return header.getValue();
    }

    public int getMaxCSDepth() {
        return maxCSDepth.getValue();
    }

    public int getLoopDepth() {
        return loopDepth.getValue();
    }

    public int getMaxLoopDepth() {
        return maxLoopDepth.getValue();
    }

    public int getBlocks() {
        return blocks.getValue();
    }

    public int getEstimatedAssemblySize() {
        return estimatedAssemblySize.getValue();
    }

    public int getEstimatedCPUCycles() {
        return estimatedCPUCycles.getValue();
    }

    public int getEstimatedCPUCheap() {
        return estimatedCPUCheap.getValue();
    }

    public int getEstimatedCPUExpensive() {
        return estimatedCPUExpensive.getValue();
    }

    public List<ResolvedJavaMethod> getInvokes() {
        return invokes.getValue();
    }

    public EconomicMap<Class<?>, Integer> getBranchHistogram() {
        return branchHistogram.getValue();
    }
}
