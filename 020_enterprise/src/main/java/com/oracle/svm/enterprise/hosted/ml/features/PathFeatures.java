package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.AbstractFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.FeatureIndex;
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

/**
 * Implements features related to a given path comprised of a number of {@link HIRBlock}s.
 */
public class PathFeatures extends AbstractFeatures {

    /**
     * Not annotated with FeatureIndex, so the block list itself does not count as a feature.
     */
    private final List<HIRBlock> path;

    @FeatureIndex(n = 1)
    private final NodeTypeFeature header;
    @FeatureIndex(n = 2)
    private final IntValueFeature maxCSDepth;
    @FeatureIndex(n = 3)
    private final IntValueFeature loopDepth;
    @FeatureIndex(n = 4)
    private final IntValueFeature maxLoopDepth;
    @FeatureIndex(n = 5)
    private final IntValueFeature blocks;
    @FeatureIndex(n = 6)
    private final IntValueFeature estimatedAssemblySize;
    @FeatureIndex(n = 7)
    private final IntValueFeature estimatedCPUCycles;
    @FeatureIndex(n = 8)
    private final IntValueFeature estimatedCPUCheap;
    @FeatureIndex(n = 9)
    private final IntValueFeature estimatedCPUExpensive;
    @FeatureIndex(n = 10)
    private final InvokeListFeature invokes;
    @FeatureIndex(n = 11)
    private final HistogramFeature branchHistogram;

    private static final List<Field> orderedFeatures = getOrderedFeatureFields(PathFeatures.class);
    private static final List<Field> orderedEncoderFeatures = getFeatureFieldsOfTypes(PathFeatures.class, List.of(NodeTypeFeature.class, HistogramFeature.class));

    /**
     * Keeps only FeatureIndex-annotated fields whose type is a NodeTypeFeature or
     * HistogramFeature, or a subtype of either. The result follows getDeclaredFields order, which
     * the JVM does not guarantee.
     */
    public static List<Field> getEncoderFeatureFields(Class<? extends AbstractFeatures> clazz) {
        Field[] fields = clazz.getDeclaredFields();

        List<Field> followedFields = Arrays.stream(fields)
                        .filter(f -> AnnotationAccess.isAnnotationPresent(f, FeatureIndex.class))
                        .filter(f -> NodeTypeFeature.class.isAssignableFrom(f.getType()) || HistogramFeature.class.isAssignableFrom(f.getType()))
                        .collect(Collectors.toList());
        return followedFields;
    }

    /**
     * Constructor.
     *
     * @param path list of blocks inside the path
     * @param header type of the path's starting node
     * @param maxCSDepth maximum control split nesting of the path
     * @param loopDepth loop depth at the path's starting node
     * @param maxLoopDepth maximum loop-nesting level of the branch
     * @param blocks number of blocks inside the path
     * @param estimatedAssemblySize estimated assembly size of the path
     * @param estimatedCPUCycles estimated CPU cycles of the path
     * @param estimatedCPUCheap estimated number of cheap CPU cycles of the path
     * @param estimatedCPUExpensive estimated number of expensive CPU cycles of the path
     * @param invokes a list of all invocations inside the path
     * @param branchHistogram a histogram of all node types in the path
     */
    public PathFeatures(List<HIRBlock> path, Class<? extends Node> header, int maxCSDepth, int loopDepth, int maxLoopDepth, int blocks, int estimatedAssemblySize, int estimatedCPUCycles,
                    int estimatedCPUCheap, int estimatedCPUExpensive, List<ResolvedJavaMethod> invokes,
                    EconomicMap<Class<? extends Node>, Integer> branchHistogram) {
        this.path = path;
        this.header = new NodeTypeFeature(header);
        this.maxCSDepth = new IntValueFeature(maxCSDepth);
        this.loopDepth = new IntValueFeature(loopDepth);
        this.maxLoopDepth = new IntValueFeature(maxLoopDepth);
        this.blocks = new IntValueFeature(blocks);
        this.estimatedAssemblySize = new IntValueFeature(estimatedAssemblySize);
        this.estimatedCPUCycles = new IntValueFeature(estimatedCPUCycles);
        this.estimatedCPUCheap = new IntValueFeature(estimatedCPUCheap);
        this.estimatedCPUExpensive = new IntValueFeature(estimatedCPUExpensive);
        this.invokes = new InvokeListFeature(invokes);
        this.branchHistogram = new HistogramFeature(branchHistogram);
    }

    @Override
    public boolean hasLabels() {
        // Path features never carry labels; labels live on the enclosing control split.
        return false;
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
        return super.encodeFields(orderedFeatures, categoryToBehavior);
    }

    /**
     * Writes all features in this object to the given serializer.
     *
     * @param serializer serializer used to store the features.
     */
    @Override
    public void serializeFeatures(FeatureSerializer serializer) {
        // Serialize all features (except otherwise specified ones).
        serializeFields(PathFeatures.class, serializer);
    }

    @Override
    protected List<Field> getOrderedFields() {
        // The static field lists are excluded so that only per-instance features remain.
        List<String> fieldBlacklist = List.of("orderedFeatures", "orderedEncoderFeatures");
        return getFieldsExcluding(PathFeatures.class, fieldBlacklist);
    }

    public Class<? extends Node> getHeader() {
        return header.getNodeClass();
    }

    /**
     * @return the maxCSDepth
     */
    public int getMaxCSDepth() {
        return maxCSDepth.getValue();
    }

    /**
     * @return the loopDepth
     */
    public int getLoopDepth() {
        return loopDepth.getValue();
    }

    /**
     * @return the maxLoopDepth
     */
    public int getMaxLoopDepth() {
        return maxLoopDepth.getValue();
    }

    /**
     * @return the blocks
     */
    public int getBlocks() {
        return blocks.getValue();
    }

    /**
     * @return the estimatedAssemblySize
     */
    public int getEstimatedAssemblySize() {
        return estimatedAssemblySize.getValue();
    }

    /**
     * @return the estimatedCPUCycles
     */
    public int getEstimatedCPUCycles() {
        return estimatedCPUCycles.getValue();
    }

    /**
     * @return the estimatedCPUCheap
     */
    public int getEstimatedCPUCheap() {
        return estimatedCPUCheap.getValue();
    }

    /**
     * @return the estimatedCPUExpensive
     */
    public int getEstimatedCPUExpensive() {
        return estimatedCPUExpensive.getValue();
    }

    /**
     * @return the invokes
     */
    public List<ResolvedJavaMethod> getInvokes() {
        return invokes.getInvokes();
    }

    /**
     * @return the branch histogram
     */
    public EconomicMap<Class<? extends Node>, Integer> getBranchHistogram() {
        return branchHistogram.getHistogram();
    }
}
