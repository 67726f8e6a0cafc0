/*
 * Serves an HTTP interface for browsing a points-to analysis as a graph. Each request named by a
 * query parameter builds a small FlowGraphBuilder fragment, merges it into one graph kept for the
 * server's lifetime, and sends back only that fragment as JSON. The listing requests return sorted
 * methods (one entry per flows graph, keyed by that graph's id) and fields, and those ids feed the
 * inspect-method and inspect-field requests. Expand and shortest-path requests look up their
 * starting nodes in the accumulated graph, so those nodes must have come back in an earlier
 * response. An exception while handling a request becomes a 400 reply that names the exception
 * class.
 */
package com.oracle.graal.pointsto.inspect;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.InvokeTypeFlow;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.TypeFlow;
import com.oracle.graal.pointsto.graph.FlowPathGraphBuilder;
import com.oracle.graal.pointsto.graph.FlowPathGraphBuilder.PathQuery;
import com.oracle.graal.pointsto.graph.MethodFlowGraphBuilder;
import com.oracle.graal.pointsto.graph.RadiusFlowGraphBuilder;
import com.oracle.graal.pointsto.inspect.graph.FlowGraphBuilder;
import com.oracle.graal.pointsto.inspect.graph.FlowGraphBuilder.FlowNode;
import com.oracle.graal.pointsto.inspect.graph.FlowGraphBuilder.MethodNode;
import com.oracle.graal.pointsto.inspect.graph.GraphSerializer;
import com.oracle.graal.pointsto.inspect.graph.GraphModel.EdgeStyle;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import jdk.vm.ci.common.JVMCIError;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

class PointsToInspectServer extends NanoHTTPD {
    private static final Logger LOGGER = Logger.getLogger(PointsToInspectServer.class.getName());
    private static final String JSON_TYPE = "application/json";

    /**
     * Source of the universe of methods and fields and of the global flows; every fragment builder
     * is created against it.
     */
    private final PointsToAnalysis analysis;
    /**
     * One serializer is reused for every graph response.
     */
    private final GraphSerializer serializer;
    /**
     * Every fragment returned so far is merged here. Expand and shortest-path requests resolve
     * node ids against it, and this class only adds to it and never clears it.
     */
    private final FlowGraphBuilder graph;

    PointsToInspectServer(String hostname, int port, PointsToAnalysis analysis) {
        super(hostname, port);
        this.analysis = analysis;
        serializer = new GraphSerializer();
        // Starts empty, so a client's first useful requests are listings, inspect-method,
        // inspect-field or the two global neighborhoods.
        graph = FlowGraphBuilder.create(analysis);
    }

    /**
     * Exactly one branch runs: the first key in this chain that is present in the query wins, so a
     * request carrying several keys is handled as the earliest one. If a required companion
     * parameter is missing, parms.get returns null and the call on it throws. That exception, like
     * an id that does not parse as an integer, is turned into a 400 by the catch below.
     */
    public Response handle(IHTTPSession session) {

        Response response;

        try {
            Map<String, List<String>> parms = session.getParameters();

            if (parms.containsKey("inspect-method")) {
                // This id is a MethodFlowsGraph id as listed by get-method-list, not an
                // AnalysisMethod id.
                String methodId = parms.get("method-id").get(0);
                LOGGER.log(Level.INFO, "Inspect method: " + methodId);
                FlowGraphBuilder result = findMethodGraph(Integer.valueOf(methodId));
                // Merging before serializing lets later expand requests find this fragment's
                // nodes. The response still carries only the fragment, never the whole accumulated
                // graph.
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("inspect-field")) {
                String fieldId = parms.get("field-id").get(0);
                LOGGER.log(Level.INFO, "Inspect field: " + fieldId);
                FlowGraphBuilder result = findFieldGraph(fieldId);
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("inspect-all-instantiated")) {
                LOGGER.log(Level.INFO, "Inspect all instantiated");
                FlowGraphBuilder result = allInstantiatedGraph();
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("inspect-all-synchronized")) {
                LOGGER.log(Level.INFO, "Inspect all synchronized");
                FlowGraphBuilder result = allSynchronizedGraph();
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("inspect-shortest-path")) {
                String sourceId = parms.get("source-id").get(0);
                String targetId = parms.get("target-id").get(0);
                // Boolean.valueOf yields true only for the text "true" in any letter case; any
                // other value, such as 1 or yes, means false.
                Boolean sameState = Boolean.valueOf(parms.get("same-state").get(0));
                LOGGER.log(Level.INFO, "Inspect shortest path : source-id : " + sourceId + " | target-id: " + targetId);
                // Both ids must name flow nodes already present in the accumulated graph.
                FlowGraphBuilder result = shortestPath(sourceId, targetId, sameState, graph);
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("expand-inputs")) {
                String nodeId = parms.get("node-id").get(0);
                LOGGER.log(Level.INFO, "Expand node inputs: " + nodeId);
                FlowGraphBuilder result = expandNodeInputs(nodeId, graph);
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("expand-uses")) {
                String nodeId = parms.get("node-id").get(0);
                LOGGER.log(Level.INFO, "Expand node uses: " + nodeId);
                FlowGraphBuilder result = expandUses(nodeId, graph);
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("expand-observers")) {
                String nodeId = parms.get("node-id").get(0);
                LOGGER.log(Level.INFO, "Expand node observers: " + nodeId);
                FlowGraphBuilder result = expandObservers(nodeId, graph);
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("expand-input")) {
                String nodeId = parms.get("node-id").get(0);
                String inputId = parms.get("input-id").get(0);
                LOGGER.log(Level.INFO, "Expand input: node-id: " + nodeId + " | input-id: " + inputId);
                FlowGraphBuilder result = expandInput(nodeId, inputId, graph);
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("expand-receiver")) {
                String nodeId = parms.get("node-id").get(0);
                String receiverId = parms.get("receiver-id").get(0);
                LOGGER.log(Level.INFO, "Expand receiver: node-id: " + nodeId + " | receiver-id: " + receiverId);
                FlowGraphBuilder result = expandReceiver(nodeId, receiverId, graph);
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("expand-use")) {
                String nodeId = parms.get("node-id").get(0);
                String useId = parms.get("use-id").get(0);
                LOGGER.log(Level.INFO, "Expand use: node-id: " + nodeId + " | use-id:" + useId);
                FlowGraphBuilder result = expandUse(nodeId, useId, graph);
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("expand-observer")) {
                String nodeId = parms.get("node-id").get(0);
                String observerId = parms.get("observer-id").get(0);
                LOGGER.log(Level.INFO, "Expand observer: node-id: " + nodeId + " | observer-id:" + observerId);
                FlowGraphBuilder result = expandObserver(nodeId, observerId, graph);
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("expand-callee")) {
                String callerId = parms.get("caller-id").get(0);
                String invokeId = parms.get("invoke-id").get(0);
                String calleeId = parms.get("callee-id").get(0);
                LOGGER.log(Level.INFO, "Expand callee: caller id : " + callerId + " | invoke id: " + invokeId + " | callee id: " + calleeId);
                // Unlike the node expansions, this one does not take the accumulated graph; the
                // caller's graph is rebuilt from its id.
                FlowGraphBuilder result = expandCallee(callerId, invokeId, calleeId);
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("expand-caller")) {
                String methodId = parms.get("method-id").get(0);
                String callerId = parms.get("caller-id").get(0);
                String invokeId = parms.get("invoke-id").get(0);
                LOGGER.log(Level.INFO, "Expand caller: method id : " + methodId + " | caller id: " + callerId + " | invoke-id: " + invokeId);
                FlowGraphBuilder result = expandCaller(methodId, callerId, invokeId);
                graph.merge(result);
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, serializer.toInputStream(result));
            } else if (parms.containsKey("get-method-list")) {
                // The two list requests leave the accumulated graph untouched and return their
                // JSON as a UTF-8 byte stream.
                String response_buffer = methodListJson();
                LOGGER.log(Level.INFO, "Get method list");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(response_buffer.getBytes(StandardCharsets.UTF_8));
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, inputStream);
            } else if (parms.containsKey("get-field-list")) {
                String response_buffer = fieldListJson();
                LOGGER.log(Level.INFO, "Get field list");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(response_buffer.getBytes(StandardCharsets.UTF_8));
                response = Response.newChunkedResponse(Status.OK, JSON_TYPE, inputStream);
            } else {
                // Reached when none of the known keys is present; the URI and raw query are echoed
                // back with status 400.
                String query = session.getQueryParameterString();
                String debug_text = "Unknown request: " + session.getUri() + (query != null ? query : "");
                LOGGER.log(Level.SEVERE, debug_text);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(debug_text.getBytes(StandardCharsets.UTF_8));
                response = Response.newChunkedResponse(Status.BAD_REQUEST, JSON_TYPE, inputStream);
            }

        } catch (Exception e) {
            // The stack trace goes to standard error in addition to the log; only the exception
            // class, not its message, is returned to the client.
            e.printStackTrace();
            String query = session.getQueryParameterString();
            String debug_text = "Exception on request: " + session.getUri() + (query != null ? query : "");
            debug_text += " | Exception : " + e.getClass();
            LOGGER.log(Level.SEVERE, debug_text);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(debug_text.getBytes(StandardCharsets.UTF_8));
            response = Response.newChunkedResponse(Status.BAD_REQUEST, JSON_TYPE, inputStream);
        }

        // Added to every reply, errors included, so a page served from another origin can read the
        // response.
        response.addHeader("Access-Control-Allow-Origin", "*");

        return response;
    }

    /**
     * Connects every input flow of a node that is already shown. Each input gets its own one-edge
     * fragment, and all of them are merged into one result; a node with no inputs yields an empty
     * fragment. The cast assumes nodeId names a flow node, not a method node.
     */
    private FlowGraphBuilder expandNodeInputs(String nodeId, FlowGraphBuilder graph) {
        FlowNode node = (FlowNode) graph.findNode(nodeId);
        TypeFlow<?> flow = node.getFlow();
        FlowGraphBuilder result = FlowGraphBuilder.create(analysis);
        flow.getInputs().forEach(input -> result.merge(connectInput(node, input)));

        return result;
    }

    private FlowGraphBuilder expandInput(String nodeId, String inputId, FlowGraphBuilder graph) {
        FlowNode node = (FlowNode) graph.findNode(nodeId);
        // If no input has the given id, findFirst().get() throws NoSuchElementException, which
        // handle turns into a 400.
        return connectInput(node, node.getFlow().getInputs().stream().filter(i -> i.id() == Integer.valueOf(inputId)).findFirst().get());
    }

    private FlowGraphBuilder expandReceiver(String nodeId, String receiverId, FlowGraphBuilder graph) {
        FlowNode node = (FlowNode) graph.findNode(nodeId);
        TypeFlow<?> flow = node.getFlow();
        TypeFlow<?> receiver = flow.receiver();
        // The node must have a receiver, and it must be the one the client named; the receiver is
        // a single flow, not a list, so no search is needed.
        JVMCIError.guarantee(receiver != null, "The flow doesn't have a receiver!");
        JVMCIError.guarantee(receiver.id() == Integer.parseInt(receiverId), "Receiver ID mismatch: expected: " + receiverId + " |  actual: " + receiver.id());
        return connectReceiver(node, receiver);
    }

    private FlowGraphBuilder connectReceiver(FlowNode node, TypeFlow<?> flow) {
        FlowGraphBuilder result = FlowGraphBuilder.create(analysis);
        // Draws the edge receiver -> node, labelled rec in navy. The receiver is placed inside its
        // method's node when it belongs to a method graph (graphRef non-null); otherwise it stands
        // on its own.
        result.createEdge(result.getOrAddFlowNode(flow, flow.graphRef() != null ? result.methodNode(flow.graphRef()) : null), node, "rec",
                new EdgeStyle("#000080", "solid", "#000080"));
        return result;
    }

    private FlowGraphBuilder connectInput(FlowNode node, TypeFlow<?> flow) {
        FlowGraphBuilder result = FlowGraphBuilder.create(analysis);
        // The edge follows data flow, from the input into the node, with the default style and no
        // label.
        result.createEdge(result.getOrAddFlowNode(flow, flow.graphRef() != null ? result.methodNode(flow.graphRef()) : null), node);
        return result;
    }

    private FlowGraphBuilder expandUses(String nodeId, FlowGraphBuilder graph) {
        FlowNode node = (FlowNode) graph.findNode(nodeId);
        TypeFlow<?> flow = node.getFlow();
        FlowGraphBuilder result = FlowGraphBuilder.create(analysis);
        // Mirrors expandNodeInputs for uses; a node with no uses yields an empty fragment.
        flow.getUses().forEach(use -> result.merge(connectUse(node, use)));
        return result;
    }

    private FlowGraphBuilder expandUse(String nodeId, String useId, FlowGraphBuilder graph) {
        FlowNode node = (FlowNode) graph.findNode(nodeId);
        // An unmatched useId throws NoSuchElementException here and becomes a 400.
        return connectUse(node, node.getFlow().getUses().stream().filter(i -> i.id() == Integer.valueOf(useId)).findFirst().get());
    }

    private FlowGraphBuilder connectUse(FlowNode node, TypeFlow<?> flow) {
        FlowGraphBuilder result = FlowGraphBuilder.create(analysis);
        // The reverse of connectInput: node -> use, since values leave the node toward its uses.
        result.createEdge(node, result.getOrAddFlowNode(flow, flow.graphRef() != null ? result.methodNode(flow.graphRef()) : null));
        return result;
    }

    private FlowGraphBuilder expandObservers(String nodeId, FlowGraphBuilder graph) {
        FlowNode node = (FlowNode) graph.findNode(nodeId);
        TypeFlow<?> flow = node.getFlow();
        FlowGraphBuilder result = FlowGraphBuilder.create(analysis);
        // Mirrors expandNodeInputs for observers.
        flow.getObservers().forEach(observer -> result.merge(connectObserver(node, observer)));
        return result;
    }

    private FlowGraphBuilder expandObserver(String nodeId, String observerId, FlowGraphBuilder graph) {
        FlowNode node = (FlowNode) graph.findNode(nodeId);
        return connectObserver(node, node.getFlow().getObservers().stream().filter(i -> i.id() == Integer.valueOf(observerId)).findFirst().get());
    }

    private FlowGraphBuilder connectObserver(FlowNode node, TypeFlow<?> flow) {
        FlowGraphBuilder result = FlowGraphBuilder.create(analysis);
        // Observer edges run node -> observer with the same rec label and navy style as receiver
        // edges, so on screen they differ only in direction.
        result.createEdge(node, result.getOrAddFlowNode(flow, flow.graphRef() != null ? result.methodNode(flow.graphRef()) : null), "rec",
                new EdgeStyle("#000080", "solid", "#000080"));
        return result;
    }

    /* Links the actual parameters of the invoke to the callee's formal parameters, then the invoke and the caller to the callee. */
    private FlowGraphBuilder linkCallee(MethodNode caller, MethodNode callee, FlowNode invoke, FlowGraphBuilder result) {
        // Precondition: result must already hold the graphs of both methods, because parameter
        // nodes are looked up by flow id in result and a missing node fails a guarantee.
        InvokeTypeFlow flow = (InvokeTypeFlow) invoke.getFlow();
        MethodFlowsGraph calleeFlows = callee.getGraph();
        // Only indexes where both the callee's formal parameter and the invoke's actual parameter
        // exist get an edge. For example, with three actuals and formal 1 absent, edges are drawn
        // for indexes 0 and 2 only.
        IntStream.range(0, flow.actualParametersCount()).filter(idx -> calleeFlows.getParameter(idx) != null && flow.getActualParameter(idx) != null).forEach(idx -> {
            TypeFlow<?> formalParameter = calleeFlows.getParameter(idx);
            JVMCIError.guarantee(formalParameter != null, "linkCallee: formalParameter is null | idx: " + idx);
            FlowNode formalParamNode = (FlowNode) result.getNode(formalParameter.id());
            JVMCIError.guarantee(formalParamNode != null, "linkCallee: formalParamNode is null");
            TypeFlow<?> actualParameter = flow.getActualParameter(idx);
            JVMCIError.guarantee(actualParameter != null, "linkCallee: actualParameter is null | idx: " + idx + " | formalParameter: " + formalParameter);
            FlowNode actualParamNode = (FlowNode) result.getNode(actualParameter.id());
            JVMCIError.guarantee(actualParamNode != null, "linkCallee: actualParamNode is null");
            // Edges run actual -> formal, the direction in which argument values flow into the
            // callee.
            result.createEdge(actualParamNode, formalParamNode);
        });

        // Dotted red ties the call site to the callee and solid red ties the calling method to it.
        // The result passed in is mutated and then returned.
        result.createEdge(invoke, callee, new EdgeStyle("#ff0000", "dotted", "#ff0000"));
        result.createEdge(caller, callee, new EdgeStyle("#ff0000", "solid", "#ff0000"));
        return result;
    }

    /**
     * Builds new graphs for the caller and for the one callee, among the invoke's possible
     * callees, whose flows-graph id equals calleeId. Both are merged into result, and then the two
     * are linked. The invoke node is read from the caller fragment, so invokeId must be a node of
     * callerId's graph.
     */
    private FlowGraphBuilder expandCallee(String callerId, String invokeId, String calleeId) {
        FlowGraphBuilder result = FlowGraphBuilder.create(analysis);
        FlowGraphBuilder caller = findMethodGraph(Integer.valueOf(callerId));
        result.merge(caller);
        FlowNode invoke = (FlowNode) caller.findNode(invokeId);
        InvokeTypeFlow invokeFlow = (InvokeTypeFlow) invoke.getFlow();

        // An invoke can resolve to several callees; only the requested one is built, and the rest
        // are ignored.
        for (MethodFlowsGraph callee : invokeFlow.getCalleesFlows(analysis)) {
            if (callee.id() == Integer.valueOf(calleeId)) {
                result.merge(new MethodFlowGraphBuilder(analysis).buildMethodGraph(callee));
            }
        }
        MethodNode callee = (MethodNode) result.findNode(calleeId);
        // The caller's method node is taken from result, which already holds the merged caller
        // graph.
        linkCallee((MethodNode) result.findNode(callerId), callee, invoke, result);
        return result;
    }

    /**
     * Works in the reverse direction: methodId is the callee the client already sees, and callerId
     * and invokeId name the calling graph and its call site. Both graphs are rebuilt and merged
     * into result before linking, because linkCallee looks up parameter nodes in result.
     */
    private FlowGraphBuilder expandCaller(String methodId, String callerId, String invokeId) {
        FlowGraphBuilder result = FlowGraphBuilder.create(analysis);
        FlowGraphBuilder callee = findMethodGraph(Integer.valueOf(methodId));
        result.merge(callee);
        FlowGraphBuilder caller = findMethodGraph(Integer.valueOf(callerId));
        result.merge(caller);
        MethodNode callee_node = (MethodNode) result.findNode(methodId);
        // The caller and invoke nodes come from the caller fragment, while the callee comes from
        // result; linkCallee's own lookups still go through result.
        linkCallee((MethodNode) caller.findNode(callerId), callee_node, (FlowNode) caller.findNode(invokeId), result);
        return result;
    }

    /**
     * Linear scan over every method's flows graphs (a method can list several, each with its own
     * context, as methodListJson shows) for the first graph with this id. Each call builds a new
     * graph for it and returns null when no graph matches.
     */
    private FlowGraphBuilder findMethodGraph(int id) {
        for (AnalysisMethod method : analysis.getUniverse().getMethods()) {
            for (MethodFlowsGraph methodFlowsGraph : method.getTypeFlow().getFlows()) {
                if (methodFlowsGraph.id() == id) {
                    return new MethodFlowGraphBuilder(analysis).buildMethodGraph(methodFlowsGraph);
                }
            }
        }
        return null;
    }

    /**
     * Scans every field without stopping early, so the last match decides the flow. Static fields
     * use their static flow and all others their instance flow. fieldId is parsed on each
     * iteration, so a non-numeric id throws at the first field, while a universe with no fields
     * simply yields null.
     */
    private FlowGraphBuilder findFieldGraph(String fieldId) {
        TypeFlow<?> flow = null;
        for (AnalysisField field : analysis.getUniverse().getFields()) {
            if (Integer.valueOf(fieldId).equals(field.getId())) {
                if (field.isStatic()) {
                    flow = field.getStaticFieldFlow();
                } else {
                    flow = field.getInstanceFieldFlow();
                }
            }
        }
        if (flow != null) {
            FlowGraphBuilder graph = FlowGraphBuilder.create(analysis);
            // The result is a one-node graph holding just the field's flow; its neighbours are
            // reached later through the expand requests.
            graph.flowNode(flow);
            return graph;
        }
        // An unknown field id returns null and no node is created.
        return null;
    }

    private FlowGraphBuilder allInstantiatedGraph() {
        // Starts from the analysis-wide flow of all instantiated types and lets
        // RadiusFlowGraphBuilder gather the nodes around it.
        TypeFlow<?> flow = analysis.getAllInstantiatedTypeFlow();
        RadiusFlowGraphBuilder graphBuilder = new RadiusFlowGraphBuilder(analysis);
        return graphBuilder.buildNeighborhood(flow);
    }

    private FlowGraphBuilder allSynchronizedGraph() {
        // Same as allInstantiatedGraph, but rooted at the analysis-wide synchronized-types flow.
        TypeFlow<?> flow = analysis.getAllSynchronizedTypeFlow();
        RadiusFlowGraphBuilder graphBuilder = new RadiusFlowGraphBuilder(analysis);
        return graphBuilder.buildNeighborhood(flow);
    }

    private FlowGraphBuilder shortestPath(String sourceId, String targetId, Boolean sameState, FlowGraphBuilder graph) {
        FlowNode sourceNode = (FlowNode) graph.findNode(sourceId);
        FlowNode targetNode = (FlowNode) graph.findNode(targetId);
        TypeFlow<?> source = sourceNode.getFlow();
        TypeFlow<?> target = targetNode.getFlow();
        // The path search runs on the underlying TypeFlow objects, not on the shown graph, so it
        // can pass through flows that have never been displayed; sameState is handed to PathQuery
        // unchanged.
        return new FlowPathGraphBuilder(analysis).buildPathGraph(PathQuery.of(source, target, sameState));
    }

    private String methodListJson() {
        // Methods are ordered by their formatted "%h.%n(%p)" string, and each method's flows
        // graphs by their context text, using plain String comparison in both cases.
        Comparator<AnalysisMethod> ordering = (m1, m2) -> m1.format("%h.%n(%p)").compareTo(m2.format("%h.%n(%p)"));
        Comparator<MethodFlowsGraph> ordering1 = (g1, g2) -> g1.context().toString().compareTo(g2.context().toString());
        JsonArray json_methods = new JsonArray();
        analysis.getUniverse().getMethods().stream().sorted(ordering).forEach((method) -> {
            // One entry is emitted per flows graph, so a method with several contexts appears once
            // for each of them.
            method.getTypeFlow().getFlows().stream().sorted(ordering1).forEach((graph) -> {
                JsonObject json_method = new JsonObject();
                // label and text carry the same string: the formatted method, a space and a
                // newline, and then the context.
                json_method.addProperty("label", method.format("%h.%n(%p)") + " \n" + graph.context());
                json_method.addProperty("text", method.format("%h.%n(%p)") + " \n" + graph.context());
                // This id is the flows-graph id that inspect-method, expand-callee and
                // expand-caller take as their method ids.
                json_method.addProperty("id", graph.id());
                json_methods.add(json_method);
            });
        });
        JsonObject json_result = new JsonObject();
        json_result.add("methods", json_methods);
        return new GsonBuilder().create().toJson(json_result);
    }

    private String fieldListJson() {
        Comparator<AnalysisField> ordering = (m1, m2) -> m1.format("%h.%n").compareTo(m2.format("%h.%n"));
        // One entry per field, ordered by its formatted "%h.%n" string; the three-argument collect
        // builds the JsonArray straight from the stream.
        JsonArray json_fields = analysis.getUniverse().getFields().stream().sorted(ordering).map(field -> {
            JsonObject json_field = new JsonObject();
            json_field.addProperty("label", field.format("%h.%n"));
            json_field.addProperty("text", field.format("%h.%n"));
            // This id is the one findFieldGraph compares against the inspect-field request's
            // field-id.
            json_field.addProperty("id", field.getId());
            return json_field;
        }).collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
        JsonObject json_result = new JsonObject();
        json_result.add("fields", json_fields);
        // A new Gson instance is built on each call, with default settings, so the output is
        // compact, not pretty-printed.
        return new GsonBuilder().create().toJson(json_result);
    }
}
