/*
 * Holds features of a call site and a MethodFeatures histogram for each candidate target method.
 * It produces no feature vector, and a per-method label is set through label().
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.FeatureOrder;
import com.oracle.graal.compiler.enterprise.ml.features.Features;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.FeatureSerializer;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.nodes.CallTargetNode;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

public class VirtualInvokeFeatures extends Features {
    private final CallTargetNode callTarget;
    private final AnalysisMethod method;
    private final EconomicMap<AnalysisMethod, MethodFeatures> methods;
    private final List<AnalysisMethod> methodsOrder;
    private EconomicMap<AnalysisMethod, Double> label;

    @FeatureOrder(order = 1) private final HistogramFeature originHistogram;
    private final CallTargetNode.InvokeKind invokeKind;

    private final static String featureName = VirtualInvokeFeatures.class.getSimpleName();
    private final static String subfeatureName = "methods";
    private final static String subfeatureOrder = "methodsOrder";

    public VirtualInvokeFeatures(CallTargetNode callTarget, AnalysisMethod method, CallTargetNode.InvokeKind invokeKind, EconomicMap<Class<?>, Integer> originHistogram, List<AnalysisMethod> methodList,
                                 List<EconomicMap<Class<?>, Integer>> methodHistogram, List<Double> probability) {
        this.methodsOrder = new ArrayList<>();
        this.callTarget = callTarget;
        this.method = method;
        this.label = null;

        this.invokeKind = invokeKind;
        this.originHistogram = new HistogramFeature(originHistogram);
        this.methods = EconomicMap.create(Equivalence.DEFAULT);
        // methodHistogram and probability are read by the same index as methodList, so each must
        // be at least as long.
        for (int i = 0; i < methodList.size(); i++) {
            // Each probability must equal exactly 1/n as a double. With four candidates, every
            // entry must be 0.25, and any other value fails the guarantee.
            GraalError.guarantee(probability.get(i) == ((double) 1 / methodList.size()), "Fatal error: usage of the profiling information in branch features extraction.");
            // A method that appears twice in methodList replaces its earlier entry, so the map can
            // hold fewer methods than the list.
            this.methods.put(methodList.get(i), new MethodFeatures(methodHistogram.get(i)));
        }

        // EconomicMap iterates in insertion order, so methodsOrder follows the first appearance of
        // each method in methodList.
        methods.getKeys().forEach(methodsOrder::add);
    }

    public boolean hasLabels() {
        // Labels count only once label() has supplied a non-empty map.
        return label != null && label.size() > 0;
    }

    @Override
    public List<Float> extractFeatures(EconomicMap<String, List<String>> categories) {
        return null;
    }

    public void serialize(FeatureSerializer serializer) {
        this.serializeFields(VirtualInvokeFeatures.class, serializer);
    }

    protected List<Field> getSerializedFields() {
        // Leaves out the invoke kind, the label, the per-method map and its order list, and the
        // static name fields.
        return getFieldsExcept(VirtualInvokeFeatures.class, List.of("invokeKind", "label", subfeatureName, subfeatureOrder, "featureName", "subfeatureName", "subfeatureOrder"));
    }

    public void label(EconomicMap<AnalysisMethod, Double> methodLabel) {
        this.label = methodLabel;
    }
}
