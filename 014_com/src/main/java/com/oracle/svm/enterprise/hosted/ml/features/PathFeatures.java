/*
 * Bundles measurements of one path of HIR blocks into eleven wrapped feature objects for a machine
 * learning model. The constructor wraps each raw argument in a number, categorical, invoke or
 * histogram feature. toModel flattens them into floats through the superclass, using a field list
 * computed once for the class. toJson delegates to the superclass's toJsonUtil. The typed getters
 * unwrap each value back to its constructor type.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatureOrder;
import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.GraphMLFeaturesSerializationWriterProvider;

import java.lang.reflect.Field;
import java.util.List;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicMap;

public class PathFeatures extends GraphMLFeatures {
    /**
     * Stored exactly as passed and, unlike the annotated fields below, not wrapped in a feature
     * object.
     */
    private final List<HIRBlock> path;

    /***** FIRST FEATURE SET *****/
    @GraphMLFeatureOrder(index = 1) private final GraphMLCategoricalFeature header;
    /**
     * The order indexes on these fields run from 1 to 11 with no gap or repeat, so a new feature
     * needs an unused index.
     */
    @GraphMLFeatureOrder(index = 2) private final GraphMLNumberFeature maxCSDepth;
    @GraphMLFeatureOrder(index = 3) private final GraphMLNumberFeature loopDepth;
    @GraphMLFeatureOrder(index = 4) private final GraphMLNumberFeature maxLoopDepth;
    @GraphMLFeatureOrder(index = 5) private final GraphMLNumberFeature blocks;
    @GraphMLFeatureOrder(index = 6) private final GraphMLNumberFeature estimatedAssemblySize;
    @GraphMLFeatureOrder(index = 7) private final GraphMLNumberFeature estimatedCPUCycles;
    @GraphMLFeatureOrder(index = 8) private final GraphMLNumberFeature estimatedCPUCheap;
    @GraphMLFeatureOrder(index = 9) private final GraphMLNumberFeature estimatedCPUExpensive;
    @GraphMLFeatureOrder(index = 10) private final GraphMLInvokePathFeature invokes;
    @GraphMLFeatureOrder(index = 11) private final GraphMLHistogramFeature branchHistogram;

    /**
     * Static, so it is computed once when the class initializes and shared by every instance. It
     * is the list toModel passes on, and it changes for all instances whenever an annotated field
     * is added or removed.
     */
    private static final List<Field> orderedFeatures = getOrderedFeaturesFields(PathFeatures.class);
    /**
     * Only fields whose feature types are in the given list, categorical and histogram here, are
     * collected as encoder fields.
     */
    private static final List<Field> orderedEncoderFeatures = getEncoderFeatureFields(PathFeatures.class, List.of(GraphMLCategoricalFeature.class, GraphMLHistogramFeature.class));

    /**
     * The arguments are wrapped as given, with no checks for null, negative or inconsistent
     * values. For example, loopDepth larger than maxLoopDepth is accepted unchanged.
     */
    public PathFeatures(List<HIRBlock> path, Class<? extends Node> header, int maxCSDepth, int loopDepth, int maxLoopDepth, int blocks, int estimatedAssemblySize, int estimatedCPUCycles, int estimatedCPUCheap, int estimatedCPUExpensive, List<ResolvedJavaMethod> invokes, EconomicMap<Class<?>, Integer> branchHistogram) {
        this.path = path;
        this.header = new GraphMLCategoricalFeature(header);
        this.maxCSDepth = new GraphMLNumberFeature(maxCSDepth);
        this.loopDepth = new GraphMLNumberFeature(loopDepth);
        this.maxLoopDepth = new GraphMLNumberFeature(maxLoopDepth);
        this.blocks = new GraphMLNumberFeature(blocks);
        this.estimatedAssemblySize = new GraphMLNumberFeature(estimatedAssemblySize);
        this.estimatedCPUCycles = new GraphMLNumberFeature(estimatedCPUCycles);
        this.estimatedCPUCheap = new GraphMLNumberFeature(estimatedCPUCheap);
        this.estimatedCPUExpensive = new GraphMLNumberFeature(estimatedCPUExpensive);
        this.invokes = new GraphMLInvokePathFeature(invokes);
        this.branchHistogram = new GraphMLHistogramFeature(branchHistogram);
    }

    /**
     * A path carries no label here, so this returns false for every instance.
     */
    public boolean labeled() {
        return false;
    }

    @Override
    public List<Float> toModel(EconomicMap<String, List<String>> encoders) {
        // The encoders map is passed through unchanged together with the static field list, so the
        // float vector follows the field order that list holds.
        return super.getOrderedMLCompilationFeatureValues(orderedFeatures, encoders);
    }

    public void toJson(GraphMLFeaturesSerializationWriterProvider provider) {
        toJsonUtil(PathFeatures.class, provider);
    }

    protected List<Field> getSerializableNonFeatures() {
        // These two static lists are the only non-feature fields this class names for
        // serialization.
        return getFieldsByName(PathFeatures.class, List.of("orderedFeatures", "orderedEncoderFeatures"));
    }

    /**
     * Each getter casts the stored value back to the type the constructor received, so the casts
     * hold only while the constructor keeps wrapping these exact types.
     */
    public Class<? extends Node> getHeader() { return (Class<? extends Node>) this.header.getValue(); }
    public int getMaxCSDepth() { return (int) this.maxCSDepth.getValue(); }
    public int getLoopDepth() { return (int) this.loopDepth.getValue(); }
    public int getMaxLoopDepth() { return (int) this.maxLoopDepth.getValue(); }
    public int getBlocks() { return (int) this.blocks.getValue(); }
    public int getEstimatedAssemblySize() { return (int) this.estimatedAssemblySize.getValue(); }
    public int getEstimatedCPUCycles() { return (int) this.estimatedCPUCycles.getValue(); }
    public int getEstimatedCPUCheap() { return (int) this.estimatedCPUCheap.getValue(); }
    public int getEstimatedCPUExpensive() { return (int) this.estimatedCPUExpensive.getValue(); }
    public List<ResolvedJavaMethod> getInvokes() { return (List<ResolvedJavaMethod>) this.invokes.getValue(); }
    public EconomicMap<Class<?>, Integer> getBranchHistogram() { return (EconomicMap<Class<?>, Integer>) this.branchHistogram.getValue(); }
}
