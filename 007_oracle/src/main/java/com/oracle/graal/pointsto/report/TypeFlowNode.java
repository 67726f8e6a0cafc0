/*
 * Builds report nodes over the points-to analysis's type flows. createFor picks a node class by
 * the flow's runtime type, and each node renders a one-line label through describe and a key-value
 * view through toDebugMap. The neighbour lists come from getInputs, getUses and getObservers,
 * which name every neighbour by calling createFor on it and then describe. Building one map
 * therefore creates a short-lived node per neighbour. getTypeState flattens type state into sorted
 * strings, and a source position is reported only for flows whose source is a bytecode position.
 * Subclasses override describe and toDebugMap but reuse these helpers.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.common.json.model.values.JsonArray;
import com.oracle.common.json.model.values.JsonObject;
import com.oracle.graal.pointsto.BigBang;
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
import com.oracle.graal.pointsto.flow.UnknownTypeFlow;
import com.oracle.graal.pointsto.flow.context.object.AnalysisObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jdk.vm.ci.code.BytecodePosition;

/**
 * Base node, and the fallback for flows with no dedicated subclass; T is the wrapped flow's type,
 * so subclasses read flow without casting.
 */
public class TypeFlowNode<T extends TypeFlow<?>> {

    /**
     * Orders neighbour entries by their name string alone. Every entry must carry a string under
     * "name", which the helpers below always add.
     */
    static final Comparator<JsonObject> nameOrder = (o1, o2) -> o1.get("name").asString().compareTo(o2.get("name").asString());

    /**
     * Every label and map entry is read from this flow on demand, so a node reflects the flow's
     * state when a method is called, not when the node was built.
     */
    final T flow;

    /**
     * Walks instanceof checks from top to bottom and returns on the first match, so for a flow
     * that matches more than one type the earlier check decides. A flow that matches none falls
     * back to a plain TypeFlowNode.
     */
    public static TypeFlowNode<? extends TypeFlow<?>> createFor(BigBang bb, TypeFlow<?> flow) {

        // Computed once, before any check, for whichever node is chosen.
        boolean closeToAllInstantiated = flow.isCloseToAllInstantiated(bb);

        if (flow instanceof AllInstantiatedTypeFlow) {
            return new AllInstantiatedFlowNode((AllInstantiatedTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof AllSynchronizedTypeFlow) {
            return new AllSynchronizedFlowNode((AllSynchronizedTypeFlow) flow, closeToAllInstantiated);
        }

        // Casting through Object lets this check and cast compile even where the compiler would
        // treat UnknownTypeFlow and TypeFlow<?> as unrelated. The node built for it takes no
        // closeness flag.
        if ((Object) flow instanceof UnknownTypeFlow) {
            return new UnknownReport((UnknownTypeFlow) (Object) flow);
        }

        // Checked ahead of FieldTypeFlow, so a flow that is both gets the sink node.
        if (flow instanceof FieldSinkTypeFlow) {
            return new FieldSinkFlowNode((FieldSinkTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof FieldTypeFlow) {
            return new FieldFlowNode((FieldTypeFlow) flow, closeToAllInstantiated);
        }

        // Field stores and loads are split into instance and static variants, each with its own
        // report class.
        if (flow instanceof StoreFieldTypeFlow.StoreInstanceFieldTypeFlow) {
            return new InstanceStoreReport((StoreFieldTypeFlow.StoreInstanceFieldTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof StoreFieldTypeFlow.StoreStaticFieldTypeFlow) {
            return new StaticStoreReport((StoreFieldTypeFlow.StoreStaticFieldTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof LoadFieldTypeFlow.LoadInstanceFieldTypeFlow) {
            return new InstanceLoadReport((LoadFieldTypeFlow.LoadInstanceFieldTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof LoadFieldTypeFlow.LoadStaticFieldTypeFlow) {
            return new StaticLoadReport((LoadFieldTypeFlow.LoadStaticFieldTypeFlow) flow, closeToAllInstantiated);
        }

        // Offset-based stores and loads map one-to-one onto nested classes of OffsetStoreReport
        // and OffsetLoadReport.
        if (flow instanceof OffsetStoreTypeFlow.StoreIndexedTypeFlow) {
            return new OffsetStoreReport.IndexedStoreReport((OffsetStoreTypeFlow.StoreIndexedTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetStoreTypeFlow.UnsafeStoreTypeFlow) {
            return new OffsetStoreReport.UnsafeStoreReport((OffsetStoreTypeFlow.UnsafeStoreTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetStoreTypeFlow.UnsafePartitionStoreTypeFlow) {
            return new OffsetStoreReport.UnsafePartitionStoreReport((OffsetStoreTypeFlow.UnsafePartitionStoreTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetStoreTypeFlow.JavaWriteTypeFlow) {
            return new OffsetStoreReport.JavaWriteReport((OffsetStoreTypeFlow.JavaWriteTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetStoreTypeFlow.AtomicWriteTypeFlow) {
            return new OffsetStoreReport.AtomicWriteReport((OffsetStoreTypeFlow.AtomicWriteTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetStoreTypeFlow.CompareAndSwapTypeFlow) {
            return new OffsetStoreReport.CompareAndSwapReport((OffsetStoreTypeFlow.CompareAndSwapTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetLoadTypeFlow.LoadIndexedTypeFlow) {
            return new OffsetLoadReport.IndexedLoadReport((OffsetLoadTypeFlow.LoadIndexedTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetLoadTypeFlow.UnsafeLoadTypeFlow) {
            return new OffsetLoadReport.UnsafeLoadReport((OffsetLoadTypeFlow.UnsafeLoadTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetLoadTypeFlow.JavaReadTypeFlow) {
            return new OffsetLoadReport.JavaReadReport((OffsetLoadTypeFlow.JavaReadTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof OffsetLoadTypeFlow.AtomicReadTypeFlow) {
            return new OffsetLoadReport.AtomicReadReport((OffsetLoadTypeFlow.AtomicReadTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof ArrayElementsTypeFlow) {
            return new ArrayElementsFlowNode((ArrayElementsTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof FilterTypeFlow) {
            return new FilterFlowNode((FilterTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof InvokeTypeFlow) {
            return new InvokeReport((InvokeTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof NewInstanceTypeFlow) {
            return new NewInstanceReport((NewInstanceTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof DynamicNewInstanceTypeFlow) {
            return new DynamicNewInstanceFlowNode((DynamicNewInstanceTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof InitialParamTypeFlow) {
            return new InitialParamFlowNode((InitialParamTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof FormalParamTypeFlow) {
            return new FormalParamFlowNode((FormalParamTypeFlow) flow, closeToAllInstantiated);
        }

        if (flow instanceof FormalReturnTypeFlow) {
            return new FormalReturnFlowNode((FormalReturnTypeFlow) flow, closeToAllInstantiated);
        }

        // The base class labels the flow by its simple class name and uses the generic debug map.
        return new TypeFlowNode<>(flow, closeToAllInstantiated);
    }

    /**
     * Package-private, so nodes are created through createFor or by subclasses in this package.
     */
    TypeFlowNode(T flow, boolean closeToAllInstantiated) {
        this.flow = flow;
    }

    public TypeFlow<?> getFlow() {
        return flow;
    }

    /**
     * This is the same id that neighbour entries carry, so a map's neighbours can be matched back
     * to nodes.
     */
    public int getFlowId() {
        return flow.id();
    }

    /**
     * The default label is the flow class's simple name; flowName adds the method when the flow
     * has a graph.
     */
    public String describe() {
        return flow.getClass().getSimpleName();
    }

    /**
     * Generic map: method only when the flow has a graph, "_" for a missing context or declared
     * type, and a source position only for bytecode sources. HashMap gives the keys no order.
     */
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> map = new HashMap<>();
        MethodFlowsGraph graph = flow.graphRef();
        if (graph != null) {
            map.put("method", graph.getMethod().format("%H.%n(%p)"));
        }
        map.put("context", flow.context() != null ? flow.context() : "_");
        map.put("declared-type", flow.getDeclaredType() != null ? flow.getDeclaredType() : "_");
        getSourcePosition()
                        .ifPresent(position -> map.put("src-position", position));
        map.put("typestate", getTypeState());
        map.put("uses", getUses(bb));
        map.put("observers", getObservers(bb));
        map.put("inputs", getInputs(bb));
        map.put("saturated", flow.isSaturated());
        return map;
    }

    /**
     * Flattens the flow's state into strings: "null" first if the state can be null, then either
     * "Unknown" or each object sorted by its type's Java name. For example, a nullable state
     * holding objects of types B and A gives [null, A's object, B's object].
     */
    String[] getTypeState() {
        List<String> items = new ArrayList<>();
        if (flow.getState().canBeNull()) {
            items.add("null");
        }
        // An unknown state lists no objects, only the "Unknown" marker.
        if (flow.getState().isUnknown()) {
            items.add("Unknown");
        } else {
            items.addAll(flow.getState().objectsStream()
                            .sorted(Comparator.comparing((AnalysisObject o) -> o.type().toJavaName(false)))
                            .map(AnalysisObject::toString).collect(Collectors.toList()));
        }

        // Only a state that cannot be null, is not unknown and has no objects arrives here empty,
        // and it is reported as ["Empty"].
        if (items.isEmpty()) {
            return new String[]{"Empty"};
        } else {
            return items.toArray(new String[items.size()]);
        }
    }

    /**
     * Returns a position only when the flow's source is a BytecodePosition; any other source gives
     * empty, and callers then skip the key.
     */
    Optional<String> getSourcePosition() {
        Object source = flow.getSource();
        if (source instanceof BytecodePosition) {
            return Optional.of(source.toString());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Lists the direct inputs as {id, name} objects sorted by name. Inside the lambda, the flow
     * parameter shadows the field and stands for each input, not for this node's flow.
     */
    JsonArray getInputs(BigBang bb) {
        return flow.getInputs().stream()
                        .map(flow -> {
                            JsonObject entry = new JsonObject();
                            entry.add("id", Integer.valueOf(flow.id()));
                            entry.addString("name", flowName(bb, flow));
                            return entry;
                        })
                        .sorted(nameOrder)
                        .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }

    /**
     * Same shape as getInputs, built over getUses(). collect's third argument merges partial
     * arrays and only comes into play when the stream is parallel.
     */
    JsonArray getUses(BigBang bb) {
        return flow.getUses().stream()
                        .map(flow -> {
                            JsonObject entry = new JsonObject();
                            entry.add("id", Integer.valueOf(flow.id()));
                            entry.addString("name", flowName(bb, flow));
                            return entry;
                        })
                        .sorted(nameOrder)
                        .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }

    /**
     * Same shape again, over getObservers(). An empty set gives an empty array, not a missing key.
     */
    JsonArray getObservers(BigBang bb) {
        return flow.getObservers().stream()
                        .map(flow -> {
                            JsonObject entry = new JsonObject();
                            entry.add("id", Integer.valueOf(flow.id()));
                            entry.addString("name", flowName(bb, flow));
                            return entry;
                        })
                        .sorted(nameOrder)
                        .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }

    /**
     * Builds, for one given flow, the same {id, name} object that the three lists build inline.
     */
    JsonObject flowEntry(BigBang bb, TypeFlow<?> flow) {
        JsonObject entry = new JsonObject();
        entry.add("id", Integer.valueOf(flow.id()));
        entry.addString("name", flowName(bb, flow));
        return entry;
    }

    /**
     * Names a flow by building its report node and taking describe, then appends the short method
     * form and graph context when the flow has a graph. Each call goes through createFor, so it
     * also recomputes the closeness check for that flow.
     */
    private static String flowName(BigBang bb, TypeFlow<?> flow) {
        TypeFlowNode<?> node = TypeFlowNode.createFor(bb, flow);
        String flowName = node.describe();
        MethodFlowsGraph graph = flow.graphRef();
        if (graph != null) {
            // The context is concatenated straight after the closing parenthesis with no
            // separator, so "Return" in a graph yields "Return : " plus method, then context.
            flowName += " : " + graph.getMethod().format("%h.%n(%p)") + graph.context();
        }
        return flowName;
    }

}
