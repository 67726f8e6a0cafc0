/*
 * Turns a points-to TypeFlow into report data. forFlow picks a FlowInfo subclass by the flow's
 * runtime type; describe gives a short label, and toMap gives a map of the flow's method, context,
 * type state and neighbours. Neighbours are the flow's inputs, uses and observers, each exported
 * as a JSON array of id and name sorted by name. Each neighbour's name comes from describeFlow,
 * which calls forFlow again on that neighbour, so every subclass's describe shapes how other flows
 * list it. Subclasses override describe and toMap but reuse the package-private helpers here.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.AllInstantiatedTypeFlow;
import com.oracle.graal.pointsto.flow.AllSynchronizedTypeFlow;
import com.oracle.graal.pointsto.flow.ArrayElementsTypeFlow;
import com.oracle.graal.pointsto.flow.DynamicNewInstanceTypeFlow;
import com.oracle.graal.pointsto.flow.FieldSinkTypeFlow;
import com.oracle.graal.pointsto.flow.FieldTypeFlow;
import com.oracle.graal.pointsto.flow.FilterTypeFlow;
import com.oracle.graal.pointsto.flow.FormalParamTypeFlow;
import com.oracle.graal.pointsto.flow.FormalReturnTypeFlow;
import com.oracle.graal.pointsto.flow.InitialParamTypeFlow;
import com.oracle.graal.pointsto.flow.InvokeTypeFlow;
import com.oracle.graal.pointsto.flow.LoadFieldTypeFlow;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.NewInstanceTypeFlow;
import com.oracle.graal.pointsto.flow.OffsetLoadTypeFlow;
import com.oracle.graal.pointsto.flow.OffsetStoreTypeFlow;
import com.oracle.graal.pointsto.flow.StoreFieldTypeFlow;
import com.oracle.graal.pointsto.flow.TypeFlow;
import com.oracle.graal.pointsto.flow.context.object.AnalysisObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.oracle.svm.util.ClassUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jdk.vm.ci.code.BytecodePosition;

public class FlowInfo<T extends TypeFlow<?>> {

    /**
     * Checks run in a fixed order and the first instanceof match wins, so a flow matching several
     * checks gets the earliest one's FlowInfo, and moving a check can change which report a flow
     * gets. closeToAllInstantiated is computed once here and passed to whichever constructor runs.
     */
    public static FlowInfo<? extends TypeFlow<?>> forFlow(PointsToAnalysis analysis, TypeFlow<?> flow) {
        boolean closeToAllInstantiated = flow.isCloseToAllInstantiated(analysis);

        if (flow instanceof AllInstantiatedTypeFlow) {
            return new AllInstantiatedFlowInfo((AllInstantiatedTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof AllSynchronizedTypeFlow) {
            return new AllSynchronizedFlowInfo((AllSynchronizedTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof FieldSinkTypeFlow) {
            return new FieldSinkFlowInfo((FieldSinkTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof FieldTypeFlow) {
            return new FieldFlowInfo((FieldTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof StoreFieldTypeFlow.StoreInstanceFieldTypeFlow) {
            return new InstanceStoreNode((StoreFieldTypeFlow.StoreInstanceFieldTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof StoreFieldTypeFlow.StoreStaticFieldTypeFlow) {
            return new StaticStoreNode((StoreFieldTypeFlow.StoreStaticFieldTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof LoadFieldTypeFlow.LoadInstanceFieldTypeFlow) {
            return new InstanceLoadNode((LoadFieldTypeFlow.LoadInstanceFieldTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof LoadFieldTypeFlow.LoadStaticFieldTypeFlow) {
            return new StaticLoadNode((LoadFieldTypeFlow.LoadStaticFieldTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetStoreTypeFlow.StoreIndexedTypeFlow) {
            return new OffsetStoreNode.IndexedStoreNode((OffsetStoreTypeFlow.StoreIndexedTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetStoreTypeFlow.UnsafeStoreTypeFlow) {
            return new OffsetStoreNode.UnsafeStoreNode((OffsetStoreTypeFlow.UnsafeStoreTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetStoreTypeFlow.UnsafePartitionStoreTypeFlow) {
            return new OffsetStoreNode.UnsafePartitionStoreNode((OffsetStoreTypeFlow.UnsafePartitionStoreTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetStoreTypeFlow.JavaWriteTypeFlow) {
            return new OffsetStoreNode.JavaWriteNode((OffsetStoreTypeFlow.JavaWriteTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetStoreTypeFlow.AtomicWriteTypeFlow) {
            return new OffsetStoreNode.AtomicWriteNode((OffsetStoreTypeFlow.AtomicWriteTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetStoreTypeFlow.CompareAndSwapTypeFlow) {
            return new OffsetStoreNode.CompareAndSwapNode((OffsetStoreTypeFlow.CompareAndSwapTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetLoadTypeFlow.LoadIndexedTypeFlow) {
            return new OffsetLoadNode.IndexedLoadNode((OffsetLoadTypeFlow.LoadIndexedTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetLoadTypeFlow.UnsafeLoadTypeFlow) {
            return new OffsetLoadNode.UnsafeLoadNode((OffsetLoadTypeFlow.UnsafeLoadTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetLoadTypeFlow.JavaReadTypeFlow) {
            return new OffsetLoadNode.JavaReadNode((OffsetLoadTypeFlow.JavaReadTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetLoadTypeFlow.AtomicReadTypeFlow) {
            return new OffsetLoadNode.AtomicReadNode((OffsetLoadTypeFlow.AtomicReadTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof ArrayElementsTypeFlow) {
            return new ArrayElementsFlowInfo((ArrayElementsTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof FilterTypeFlow) {
            return new FilterFlowInfo((FilterTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof InvokeTypeFlow) {
            return new InvokeNode((InvokeTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof NewInstanceTypeFlow) {
            return new NewInstanceNode((NewInstanceTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof DynamicNewInstanceTypeFlow) {
            return new DynamicNewInstanceFlowInfo((DynamicNewInstanceTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof InitialParamTypeFlow) {
            return new InitialParamFlowInfo((InitialParamTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof FormalParamTypeFlow) {
            return new FormalParamFlowInfo((FormalParamTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof FormalReturnTypeFlow) {
            return new FormalReturnFlowInfo((FormalReturnTypeFlow) flow, closeToAllInstantiated);
        }
        // Any flow matching none of the checks falls back to the base FlowInfo, whose label is the
        // flow's unqualified class name.
        return new FlowInfo<>(flow, closeToAllInstantiated);
    }

    /**
     * Orders neighbour objects by plain string comparison of their name property. Every object
     * sorted with it must have a name, or get returns null and the comparison throws.
     */
    static final Comparator<JsonObject> nameComparator = (o1, o2) -> o1.get("name").getAsString().compareTo(o2.get("name").getAsString());

    final T flow;

    FlowInfo(T flow, boolean closeToAllInstantiated) {
        this.flow = flow;
    }

    public TypeFlow<?> getFlow() {
        return flow;
    }

    public int getFlowId() {
        return flow.id();
    }

    /**
     * Default label for flows without a dedicated subclass; subclasses replace it with labels that
     * carry their own details.
     */
    public String describe() {
        return ClassUtil.getUnqualifiedName(flow.getClass());
    }

    /**
     * Context and declared type fall back to "_" when null, but the method and source position are
     * simply left out when absent, so consumers must treat those two keys as optional.
     */
    public Map<String, Object> toMap(PointsToAnalysis analysis) {
        Map<String, Object> map = new HashMap<>();
        MethodFlowsGraph g = flow.graphRef();
        // Flows outside a method graph have no graphRef, so their map gets no method key.
        if (g != null) {
            map.put("method", g.getMethod().format("%H.%n(%p)"));
        }
        map.put("context", flow.context() != null ? flow.context() : "_");
        map.put("declared-type", flow.getDeclaredType() != null ? flow.getDeclaredType() : "_");
        getSourcePosition().ifPresent((s) -> map.put("src-position", s));
        map.put("typestate", getTypeState());
        map.put("uses", getUses(analysis));
        map.put("observers", getObservers(analysis));
        map.put("inputs", getInputs(analysis));
        map.put("saturated", flow.isSaturated());
        return map;
    }

    /**
     * Builds the state as strings: "null" first when the state can be null, then each object
     * sorted by its type's Java name. For example, a nullable state with objects of types B and A
     * gives [null, A-object, B-object]. A state with neither gives the single entry Empty, never
     * an empty array.
     */
    String[] getTypeState() {
        List<String> typeState = new ArrayList<>();
        if (flow.getState().canBeNull()) {
            typeState.add("null");
        }
        typeState.addAll(flow.getState()
                        .objectsStream()
                        .sorted(Comparator.comparing(o -> o.type().toJavaName(false)))
                        .map(AnalysisObject::toString)
                        .collect(Collectors.toList()));
        if (typeState.isEmpty()) {
            return new String[]{"Empty"};
        } else {
            return typeState.toArray(new String[typeState.size()]);
        }
    }

    /**
     * Only a BytecodePosition source yields a position; an AnalysisField source, as field flows
     * have, gives an empty Optional, which is why callers use ifPresent and the key may be
     * missing.
     */
    Optional<String> getSourcePosition() {
        Object source = flow.getSource();
        if (source instanceof BytecodePosition) {
            return Optional.of(source.toString());
        }
        return Optional.empty();
    }

    /**
     * Each input becomes an object with its id and its describeFlow name. The array is sorted by
     * name, so neighbours appear alphabetically rather than in the order getInputs returns them.
     */
    JsonArray getInputs(PointsToAnalysis analysis) {
        return flow.getInputs().stream()
                        .map(f -> {
                            JsonObject fo = new JsonObject();
                            fo.addProperty("id", f.id());
                            String name = describeFlow(analysis, f);
                            fo.addProperty("name", name);
                            return fo;
                        })
                        .sorted(nameComparator)
                        .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }

    /**
     * Same shape as getInputs, over the flows that use this one.
     */
    JsonArray getUses(PointsToAnalysis analysis) {
        return flow.getUses().stream()
                        .map(f -> {
                            JsonObject fo = new JsonObject();
                            fo.addProperty("id", f.id());
                            fo.addProperty("name", describeFlow(analysis, f));
                            return fo;
                        })
                        .sorted(nameComparator)
                        .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }

    /**
     * Same shape again, over the observers of this flow.
     */
    JsonArray getObservers(PointsToAnalysis analysis) {
        return flow.getObservers()
                        .stream()
                        .map(f -> {
                            JsonObject fo = new JsonObject();
                            fo.addProperty("id", f.id());
                            fo.addProperty("name", describeFlow(analysis, f));
                            return fo;
                        })
                        .sorted(nameComparator)
                        .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }

    /**
     * Builds one id and name object the same way the neighbour helpers do inline.
     */
    JsonObject flowToJson(PointsToAnalysis analysis, TypeFlow<?> f) {
        JsonObject fo = new JsonObject();
        fo.addProperty("id", f.id());
        String name = describeFlow(analysis, f);
        fo.addProperty("name", name);
        return fo;
    }

    /**
     * Labels a flow for neighbour lists: its FlowInfo's describe, then, when the flow has a graph,
     * the method with its short holder name, its parameters and the graph context. For example, a
     * Return flow in a graph reads Return : followed by that method and context. A new FlowInfo is
     * created on every call, so isCloseToAllInstantiated runs once per neighbour listed.
     */
    static String describeFlow(PointsToAnalysis analysis, TypeFlow<?> flow) {
        String name = FlowInfo.forFlow(analysis, flow).describe();
        MethodFlowsGraph g = flow.graphRef();
        if (g != null) {
            name = name + " : " + g.getMethod().format("%h.%n(%p)") + g.context();
        }
        return name;
    }

}
