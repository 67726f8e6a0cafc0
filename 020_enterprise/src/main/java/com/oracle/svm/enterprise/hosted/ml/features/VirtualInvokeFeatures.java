/*
 * Gathers the features of one indirect call site: the call target, the enclosing method, the
 * invoke kind, a node-class histogram for the site, and one MethodFeatures per candidate target
 * built from that target's histogram. Construction insists that candidate probabilities are
 * uniform. A labeler later attaches the profiled probability of each target through label.
 * serialize hands the fields named in serializedFields to the Features base class.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.Features;
import com.oracle.graal.compiler.enterprise.ml.features.SerializedFeature;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.Serializer;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.CallTargetNode;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

/**
 * Features of the {@link CallTargetNode} parsed in the compiled method.
 */
public class VirtualInvokeFeatures extends Features {
    private final CallTargetNode callTarget;
    /**
     * The method in which this virtual invoke is parsed.
     */
    private final AnalysisMethod method;
    /**
     * Probability of each profiled target method; null until the invoke is labelled.
     */
    private EconomicMap<AnalysisMethod, Double> label;
    private final CallTargetNode.InvokeKind invokeKind;
    /**
     * Marked as a serialized feature; it wraps the histogram passed in for the site itself.
     */
    @SerializedFeature(n = 1)
    private final HistogramFeature originHistogram;
    /**
     * One entry per candidate target. A target repeated in aMethods keeps only its last histogram,
     * because put replaces the earlier one.
     */
    private final EconomicMap<AnalysisMethod, MethodFeatures> methods;
    /**
     * Records the key iteration order of methods at construction time and is serialized next to
     * it.
     */
    private final List<AnalysisMethod> methodsOrder = new ArrayList<>();

    /**
     * These three constants are written with each instance because they appear in the
     * serializedFields list.
     */
    private static final String featureName = VirtualInvokeFeatures.class.getSimpleName();
    private static final String subfeatureName = "methods";
    private static final String subfeatureOrder = "methodsOrder";

    /**
     * aMethods, aHists and probabilities are read by the same index, so aHists and probabilities
     * must be at least as long as aMethods. An empty aMethods leaves methods empty.
     */
    public VirtualInvokeFeatures(final CallTargetNode callTarget,
                                 final AnalysisMethod aMethod,
                                 final CallTargetNode.InvokeKind invokeKind,
                                 final EconomicMap<Class<? extends Node>, Integer> hist,
                                 final List<AnalysisMethod> aMethods,
                                 final List<EconomicMap<Class<? extends Node>, Integer>> aHists,
                                 final List<Double> probabilities) {
        this.callTarget = callTarget;
        this.method = aMethod;
        this.label = null;
        this.invokeKind = invokeKind;
        this.originHistogram = new HistogramFeature(hist);
        this.methods = EconomicMap.create(Equivalence.DEFAULT);
        // The comparison is an exact double test. With three targets, each probability must equal
        // 1.0 / 3, and any other value fails the guarantee.
        for (int i = 0; i < aMethods.size(); i++) {
            /*
             * Features must not depend on profiles: every target has the same uniform probability.
             */
            GraalError.guarantee(probabilities.get(i).doubleValue() == 1.0 / aMethods.size(),
                    "Fatal error: usage of the profiling information in branch features extraction.");
            methods.put(aMethods.get(i), new MethodFeatures(aHists.get(i)));
        }
        methods.getKeys().forEach(methodsOrder::add);
    }

    public boolean hasLabel() {
        // An empty map counts as unlabeled, just like null.
        return this.label != null && label.size() > 0;
    }

    @Override
    public List<Integer> encodeLabel(EconomicMap<String, List<String>> serializableCategories) {
        return null;
    }

    public void serialize(Serializer serializer) {
        // Delegates to the base class, naming this class as the one whose fields are written.
        this.serializeFields(VirtualInvokeFeatures.class, serializer);
    }

    protected List<Field> serializedFields() {
        // Only the listed names are serialized. callTarget, method and originHistogram are not
        // among them.
        return fieldsOf(VirtualInvokeFeatures.class,
                List.of("invokeKind", "label", "methods", "methodsOrder", "featureName", "subfeatureName", "subfeatureOrder"));
    }

    public void label(EconomicMap<AnalysisMethod, Double> label) {
        // Replaces any earlier label, and the map is stored as given.
        this.label = label;
    }
}
