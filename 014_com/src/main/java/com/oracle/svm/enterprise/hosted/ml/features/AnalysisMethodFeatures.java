/*
 * Builds the feature record for one analysed method from three sources: its modifiers and
 * entry-point flags, its points-to type-flow graph, and its decoded IR graph with static cost
 * estimates. The constructor walks the type flows once. In that pass it collects parameter flow
 * info, a count of saturated non-primitive flows and a histogram of flow classes. It also keeps
 * per-field load and store counts as data beside the features. A hotness label and call count
 * start empty, and setLabel fills them later, keeping only the hottest label seen. toModel
 * flattens the ordered features with the given encoders, and toJson writes the features plus the
 * named extra fields.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatureOrder;
import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.GraphMLFeaturesSerializationWriterProvider;
import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;
import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.ActualParameterTypeFlow;
import com.oracle.graal.pointsto.flow.FormalParamTypeFlow;
import com.oracle.graal.pointsto.flow.LoadFieldTypeFlow;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.MethodTypeFlow;
import com.oracle.graal.pointsto.flow.NullCheckTypeFlow;
import com.oracle.graal.pointsto.flow.OffsetStoreTypeFlow;
import com.oracle.graal.pointsto.flow.StoreFieldTypeFlow;
import com.oracle.graal.pointsto.flow.TypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.graal.compiler.nodes.StructuredGraph;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

public class AnalysisMethodFeatures extends GraphMLFeatures implements AnalysisMethodLabel {

    private final AnalysisMethod method;

    /*
     * Features
     */
    @GraphMLFeatureOrder(index = 1)
    private final GraphMLNumberFeature isPublic;

    @GraphMLFeatureOrder(index = 2)
    private final GraphMLNumberFeature isProtected;

    @GraphMLFeatureOrder(index = 3)
    private final GraphMLNumberFeature isPrivate;

    @GraphMLFeatureOrder(index = 4)
    private final GraphMLNumberFeature isStatic;

    @GraphMLFeatureOrder(index = 5)
    private final GraphMLNumberFeature isFinal;

    @GraphMLFeatureOrder(index = 6)
    private final GraphMLNumberFeature isSynchronized;

    @GraphMLFeatureOrder(index = 7)
    private final GraphMLNumberFeature isNative;

    @GraphMLFeatureOrder(index = 8)
    private final GraphMLNumberFeature isEntryPoint;

    @GraphMLFeatureOrder(index = 9)
    private final GraphMLNumberFeature isMainEntryPoint;

    @GraphMLFeatureOrder(index = 10)
    private final GraphMLMethodSignatureFeature signature;

    @GraphMLFeatureOrder(index = 11)
    private final TypeFlowFeature typeFlowParams;

    @GraphMLFeatureOrder(index = 12)
    private GraphMLNumberFeature incompleteTypeState;

    @GraphMLFeatureOrder(index = 13)
    private final GraphMLHistogramFeature typeFlowGraphNodes;

    @GraphMLFeatureOrder(index = 14)
    private final GraphMLHistogramFeature irGraphNodes;

    @GraphMLFeatureOrder(index = 15)
    private final GraphMLNumberFeature estimatedAssemblySize;

    @GraphMLFeatureOrder(index = 16)
    private final GraphMLNumberFeature estimatedCPUCycles;

    @GraphMLFeatureOrder(index = 17)
    private final GraphMLNumberFeature estimatedCPUCheap;

    @GraphMLFeatureOrder(index = 18)
    private final GraphMLNumberFeature estimatedCPUExpensive;

    /*
     * Data required to build the features
     */
    private final List<MethodInvokeMLInfo> invokes;
    /**
     * Counts of stores per field seen in the type flows, including indexed stores into arrays that
     * were loaded from the field.
     */
    private final Map<AnalysisField, Integer> fieldsStore;
    /**
     * Counts of field-load flows per field.
     */
    private final Map<AnalysisField, Integer> fieldsLoad;
    /**
     * Null until setLabel is called; labeled() tests exactly this.
     */
    private MethodHotnessCategory label;
    /**
     * Stays -1 until setLabel supplies a count.
     */
    private long callCount;

    /**
     * Increments the count for the field, starting at 1 on first sight; a field stored three times
     * ends with 3.
     */
    private static void updateFieldsMap(Map<AnalysisField, Integer> fieldsMap, AnalysisField field) {
        if (fieldsMap.containsKey(field)) {
            fieldsMap.put(field, fieldsMap.get(field) + 1);
        } else {
            fieldsMap.put(field, 1);
        }
    }

    private static final List<Field> orderedFeatures = getOrderedFeaturesFields(AnalysisMethodFeatures.class);

    /**
     * Requires method to be a PointsToAnalysisMethod, because its type flow is read through a cast
     * that fails for any other kind.
     */
    public AnalysisMethodFeatures(AnalysisMethod method, List<MethodInvokeMLInfo> invokes, boolean isEntryPoint, boolean isMainEntryPoint, BigBang bb) {
        this.method = method;
        int modifier = method.getModifiers();
        this.isPublic = new GraphMLNumberFeature(Modifier.isPublic(modifier) ? 1 : 0);
        this.isProtected = new GraphMLNumberFeature(Modifier.isProtected(modifier) ? 1 : 0);
        this.isPrivate = new GraphMLNumberFeature(Modifier.isPrivate(modifier) ? 1 : 0);
        this.isStatic = new GraphMLNumberFeature(Modifier.isStatic(modifier) ? 1 : 0);
        this.isFinal = new GraphMLNumberFeature(Modifier.isFinal(modifier) ? 1 : 0);
        this.isSynchronized = new GraphMLNumberFeature(Modifier.isSynchronized(modifier) ? 1 : 0);
        this.isNative = new GraphMLNumberFeature(Modifier.isNative(modifier) ? 1 : 0);
        this.isEntryPoint = new GraphMLNumberFeature(isEntryPoint ? 1 : 0);
        this.isMainEntryPoint = new GraphMLNumberFeature(isMainEntryPoint ? 1 : 0);
        this.signature = new GraphMLMethodSignatureFeature(method);

        // Keyed by flow object, so each formal or actual parameter flow gets its own entry.
        Map<TypeFlow<?>, TypeFlowInfo> typeFlowParamsData = new HashMap<>();
        int nrIncompleteNodes = 0;
        EconomicMap<Class<?>, Integer> typeFlowHistogramData = EconomicMap.create(Equivalence.DEFAULT);
        fieldsStore = new HashMap<>();
        fieldsLoad = new HashMap<>();
        // iterate through type flow
        MethodTypeFlow typeFlow = ((PointsToAnalysisMethod) method).getTypeFlow();
        // When the flows graph was never created, the parameter data, incomplete count and
        // histogram stay empty or zero, and no field access is counted.
        if (typeFlow.flowsGraphCreated()) {
            MethodFlowsGraph graph = typeFlow.getMethodFlowsGraph();

            for (TypeFlow<?> flow : graph.flows()) {
                if (flow instanceof FormalParamTypeFlow || flow instanceof ActualParameterTypeFlow) {
                    typeFlowParamsData.put(flow, new TypeFlowInfo(flow, bb));
                }
                // A saturated flow no longer tracks precise types. Primitive flows are excluded,
                // so only object-typed flows with an incomplete type state are counted.
                if (flow.isSaturated() && !flow.isPrimitiveFlow()) {
                    nrIncompleteNodes++;
                }
                // Counted by runtime class: two LoadFieldTypeFlow instances and one
                // StoreFieldTypeFlow give {LoadFieldTypeFlow: 2, StoreFieldTypeFlow: 1}.
                Class<?> flowClass = flow.getClass();
                if (typeFlowHistogramData.containsKey(flowClass)) {
                    typeFlowHistogramData.put(flowClass, typeFlowHistogramData.get(flowClass) + 1);
                } else {
                    typeFlowHistogramData.put(flowClass, 1);
                }

                if (flow instanceof LoadFieldTypeFlow) {
                    LoadFieldTypeFlow lFlow = (LoadFieldTypeFlow) flow;
                    updateFieldsMap(fieldsLoad, lFlow.field());
                }
                if (flow instanceof StoreFieldTypeFlow) {
                    StoreFieldTypeFlow sFlow = (StoreFieldTypeFlow) flow;
                    updateFieldsMap(fieldsStore, sFlow.field());
                }
                // An indexed store whose array comes from a field load is counted as a store to
                // that field, on top of any direct field stores.
                if (flow instanceof OffsetStoreTypeFlow.StoreIndexedTypeFlow) {
                    OffsetStoreTypeFlow.StoreIndexedTypeFlow idxStoreFlow = (OffsetStoreTypeFlow.StoreIndexedTypeFlow) flow;
                    TypeFlow<?> rec = idxStoreFlow.receiver();
                    // the receiver may be a null check on the loaded field
                    if (rec instanceof NullCheckTypeFlow) {
                        NullCheckTypeFlow nullFlow = (NullCheckTypeFlow) rec;
                        // Replaces the null check with the field load that feeds it. When no such
                        // load is found it becomes null, which fails the instanceof test below, so
                        // nothing is counted.
                        rec = findLoadFieldReceiver(nullFlow, graph.flows());
                    }
                    if (rec instanceof LoadFieldTypeFlow) {
                        LoadFieldTypeFlow lFlow = (LoadFieldTypeFlow) rec;
                        updateFieldsMap(fieldsStore, lFlow.field());
                    }
                }
            }
        }
        this.typeFlowParams = new TypeFlowFeature(typeFlowParamsData);
        this.incompleteTypeState = new GraphMLNumberFeature(nrIncompleteNodes);
        this.typeFlowGraphNodes = new GraphMLHistogramFeature(typeFlowHistogramData);

        // iterate through IR nodes
        StructuredGraph sGraph = method.decodeAnalyzedGraph(bb.getDebug(), null);
        // Without an analysed graph, the IR histogram is empty and all four cost estimates are 0
        // rather than absent, so the record still has every feature.
        if (sGraph != null) {
            this.irGraphNodes = new GraphMLHistogramFeature(ExtractGraphMLFeaturesBasePhase.getHistogramFeatures(sGraph.getNodes()));
            // Assembly size and the three CPU measures all come from one static cost record over
            // the same nodes as the histogram.
            ExtractGraphMLFeaturesBasePhase.StaticEstimationsFeaturesRecord staticCostModel = ExtractGraphMLFeaturesBasePhase.getStaticEstimationsFeatures(sGraph.getNodes());
            this.estimatedAssemblySize = new GraphMLNumberFeature(staticCostModel.assemblySize());
            this.estimatedCPUCycles = new GraphMLNumberFeature(staticCostModel.cpuCycles());
            this.estimatedCPUCheap = new GraphMLNumberFeature(staticCostModel.cpuCheap());
            this.estimatedCPUExpensive = new GraphMLNumberFeature(staticCostModel.cpuExpensive());

        } else {
            this.irGraphNodes = new GraphMLHistogramFeature(EconomicMap.create());
            this.estimatedAssemblySize = new GraphMLNumberFeature(0);
            this.estimatedCPUCycles = new GraphMLNumberFeature(0);
            this.estimatedCPUCheap = new GraphMLNumberFeature(0);
            this.estimatedCPUExpensive = new GraphMLNumberFeature(0);
        }
        this.invokes = invokes;
        this.label = null;
        this.callCount = -1;
    }

    /**
     * Although declared after the constructor, this initializer runs before the constructor body,
     * as all instance field initializers do. The signature, type-flow and histogram feature
     * classes are passed as the encoder feature types.
     */
    private final List<Field> orderedEncoderFeatures = getEncoderFeatureFields(AnalysisMethodFeatures.class,
                    List.of(GraphMLMethodSignatureFeature.class, TypeFlowFeature.class, GraphMLHistogramFeature.class));

    /**
     * Linear scan over every flow that returns the first field load whose uses include the null
     * check. The cost grows with graph size for each indexed store whose receiver is a null check.
     */
    private static TypeFlow<?> findLoadFieldReceiver(NullCheckTypeFlow nullCheck, Iterable<TypeFlow<?>> flows) {
        for (TypeFlow<?> flow : flows) {
            if (flow instanceof LoadFieldTypeFlow lFlow) {
                if (lFlow.getUses().contains(nullCheck)) {
                    return lFlow;
                }
            }
        }
        return null;
    }

    @Override
    public void setLabel(MethodHotnessCategory label, long callCount) {
        // Keeps the hottest label. With HOT stored, a later COLD is ignored, while a stored COLD
        // is replaced by HOT. An equal label is not hotter, so it replaces the stored one and
        // updates callCount.
        if (this.label != null && this.label.hotterThan(label)) {
            return; // do not track a colder label
        }
        this.label = label;
        this.callCount = callCount;
    }

    public boolean labeled() {
        return label != null;
    }

    @Override
    public List<Float> toModel(EconomicMap<String, List<String>> encoders) {
        // Uses the class-wide orderedFeatures list, shared by every instance.
        return super.getOrderedMLCompilationFeatureValues(orderedFeatures, encoders);
    }

    public void toJson(GraphMLFeaturesSerializationWriterProvider provider) {
        super.toJsonUtil(AnalysisMethodFeatures.class, provider);
    }

    /**
     * Names are matched as strings, so renaming any listed field requires updating this list.
     */
    protected List<Field> getSerializableNonFeatures() {
        return super.getFieldsByName(AnalysisMethodFeatures.class,
                        List.of("label", "callCount",
                                        "invokes", "fieldsLoad", "fieldsStore",
                                        "orderedFeatures", "orderedEncoderFeatures"));
    }

}
