/*
 * Holds the features of one path leaving a control split: header node class, depth measures, block
 * count, cost estimates, invoked methods and a node histogram. ControlSplitFeatures.addBranch
 * creates one per successor, and that record's encode places each path's vector after its own
 * fields. The record never reports itself labeled, and its static helper lists the class- and
 * histogram-typed ordered features of any feature class.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.AbstractFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.OrderedFeature;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.FeatureEncoder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import org.graalvm.nativeimage.AnnotationAccess;

public class PathFeatures extends AbstractFeatures {

    private final List<HIRBlock> path;

    /**
     * Order values run from 1 to 11 with no gaps; a new ordered feature needs its own value.
     */
    @OrderedFeature(order = 1)
    private final ClassFeature header;
    @OrderedFeature(order = 2)
    private final IntFeature maxCSDepth;
    @OrderedFeature(order = 3)
    private final IntFeature loopDepth;
    @OrderedFeature(order = 4)
    private final IntFeature maxLoopDepth;
    @OrderedFeature(order = 5)
    private final IntFeature blocks;
    @OrderedFeature(order = 6)
    private final IntFeature estimatedAssemblySize;
    @OrderedFeature(order = 7)
    private final IntFeature estimatedCPUCycles;
    @OrderedFeature(order = 8)
    private final IntFeature estimatedCPUCheap;
    @OrderedFeature(order = 9)
    private final IntFeature estimatedCPUExpensive;
    @OrderedFeature(order = 10)
    private final MethodListFeature invokes;
    @OrderedFeature(order = 11)
    private final HistogramFeature branchHistogram;

    /** -------- Resources for serialization */
    private static final List<Field> orderedFeatures;
    private static final List<Field> orderedEncoderFeatures;

    static {
        orderedFeatures = getOrderedFeatures(PathFeatures.class);
        orderedEncoderFeatures = getOrderedEncoderFeatures(PathFeatures.class,
                List.of(ClassFeature.class, HistogramFeature.class));
    }

    /** -------- Annotation field fetching */

    public static List<Field> getEncoderFeatureFields(Class<? extends AbstractFeatures> featureClass) {
        // Keeps declared fields that carry @OrderedFeature and whose type is, or extends,
        // ClassFeature or HistogramFeature. For this class it yields header and branchHistogram;
        // getDeclaredFields has no guaranteed order, so the list is not sorted by order value.
        return Arrays.stream(featureClass.getDeclaredFields())
                .filter(field -> AnnotationAccess.isAnnotationPresent(field, OrderedFeature.class))
                .filter(field -> ClassFeature.class.isAssignableFrom(field.getType()) ||
                        HistogramFeature.class.isAssignableFrom(field.getType()))
                .collect(Collectors.toList());
    }

    /** -------- Constructor */

    public PathFeatures(List<HIRBlock> path, Class<? extends Node> header, int maxCSDepth, int loopDepth, int maxLoopDepth, int blocks,
                        int estimatedAssemblySize, int estimatedCPUCycles, int estimatedCPUCheap, int estimatedCPUExpensive,
                        List<ResolvedJavaMethod> invokedMethods, EconomicMap<Class<? extends Node>, Integer> histogram) {
        // The path list is stored by reference; the remaining inputs are wrapped into feature
        // objects.
        this.path = path;
        this.header = new ClassFeature(header);
        this.maxCSDepth = new IntFeature(maxCSDepth);
        this.loopDepth = new IntFeature(loopDepth);
        this.maxLoopDepth = new IntFeature(maxLoopDepth);
        this.blocks = new IntFeature(blocks);
        this.estimatedAssemblySize = new IntFeature(estimatedAssemblySize);
        this.estimatedCPUCycles = new IntFeature(estimatedCPUCycles);
        this.estimatedCPUCheap = new IntFeature(estimatedCPUCheap);
        this.estimatedCPUExpensive = new IntFeature(estimatedCPUExpensive);
        this.invokes = new MethodListFeature(invokedMethods);
        this.branchHistogram = new HistogramFeature(histogram);
    }

    /** -------- AbstractFeatures */

    @Override
    public boolean isLabeled() {
        return false;
    }

    @Override
    public List<Integer> encode(EconomicMap<String, List<String>> histogramMap) {
        // Encodes only this path's ordered fields; the enclosing split appends the result to its
        // own vector.
        return super.encodeFields(orderedFeatures, histogramMap);
    }

    @Override
    public void serialize(FeatureEncoder encoder) {
        serializeFields(PathFeatures.class, encoder);
    }

    @Override
    protected List<Field> getSerializedFields() {
        // Only the two static field lists are excluded by name; renaming them requires updating
        // this list.
        return getFieldsExcluding(PathFeatures.class, List.of("orderedFeatures", "orderedEncoderFeatures"));
    }

    /** -------- Access */

    public int getEstimatedAssemblySize() {
        return estimatedAssemblySize.getValue();
    }

    public EconomicMap<Class<? extends Node>, Integer> getBranchHistogram() {
        return branchHistogram.getHistogram();
    }
}
