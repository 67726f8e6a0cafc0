/*
 * Holds features for one virtual invoke: its call target, the calling method, its invoke kind, and
 * a histogram of origins. It also keeps one MethodFeatures per method that static analysis found
 * as a possible target, keyed by that method, together with their key order. The constructor
 * requires that the analysis gives every candidate the same probability. A label mapping methods
 * to values can be attached later through label, and labeled reports whether one is present.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatureOrder;
import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.GraphMLFeaturesSerializationWriterProvider;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.nodes.CallTargetNode;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

public class VirtualInvokeFeatures extends GraphMLFeatures {
    private final CallTargetNode callTarget;
    private final AnalysisMethod method;
    /**
     * Null until label is called, and the only field that is not final.
     */
    private EconomicMap<AnalysisMethod, Double> label;

    private final CallTargetNode.InvokeKind invokeKind;

    /***** FIRST FEATURE SET *****/
    @GraphMLFeatureOrder(index = 1) private final GraphMLHistogramFeature originHistogram;

    private final EconomicMap<AnalysisMethod, MethodFeatures> methods;
    /**
     * Filled from the map's keys at the end of the constructor. It can be shorter than the input
     * list when a method repeats.
     */
    private final List<AnalysisMethod> methodsOrder = new ArrayList<>();

    private static final String featureName = VirtualInvokeFeatures.class.getSimpleName();
    private static final String subfeatureName = "methods";
    private static final String subfeatureOrder = "methodsOrder";

    public VirtualInvokeFeatures(CallTargetNode callTarget, AnalysisMethod method, CallTargetNode.InvokeKind invokeKind,
                                 EconomicMap<Class<?>, Integer> originHistogram,
                                 List<AnalysisMethod> statAnalysedMethods, List<EconomicMap<Class<?>, Integer>> statAnalysedGraphs, List<Double> statAnalysedProbabilities) {
        this.callTarget = callTarget;
        this.method = method;
        this.label = null;

        this.invokeKind = invokeKind;
        this.originHistogram = new GraphMLHistogramFeature(originHistogram);

        this.methods = EconomicMap.create(Equivalence.DEFAULT);
        // The three statAnalysed lists are indexed together, so the graphs and probabilities lists
        // must be at least as long as the methods list or get throws. An empty methods list adds
        // nothing and skips the check.
        for (int i = 0; i < statAnalysedMethods.size(); i++) {
            // check if static analysis produces a flat probability distribution
            GraalError.guarantee(statAnalysedProbabilities.get(i) == 1d / statAnalysedMethods.size(), "Fatal error: usage of the profiling information in branch features extraction.");

            // A method that appears twice keeps only the MethodFeatures from its last occurrence,
            // because put replaces the earlier value.
            this.methods.put(
                    statAnalysedMethods.get(i),
                    new MethodFeatures(
                            statAnalysedGraphs.get(i)
                    ));
        }
        methods.getKeys().forEach(methodsOrder::add);
    }

    public boolean labeled() {
        // An empty map counts as unlabeled, just as null does.
        return this.label != null && this.label.size() > 0;
    }

    @Override
    public List<Float> toModel(EconomicMap<String, List<String>> encoders) {
        return null;
    }

    public void toJson(GraphMLFeaturesSerializationWriterProvider provider) {
        toJsonUtil(VirtualInvokeFeatures.class, provider);
    }

    protected List<Field> getSerializableNonFeatures() {
        // These fields are named for serialization next to the annotated feature.
        return getFieldsByName(VirtualInvokeFeatures.class, List.of("invokeKind", "label", "methods", "methodsOrder", "featureName", "subfeatureName", "subfeatureOrder"));
    }

    /**
     * Saves the feature group label, namely a label for every analysed method.
     */
    public void label(EconomicMap<AnalysisMethod, Double> invokeLabel) {
        // Stores the given map itself and replaces any earlier label. Passing null or an empty map
        // makes labeled return false.
        this.label = invokeLabel;
    }

}
