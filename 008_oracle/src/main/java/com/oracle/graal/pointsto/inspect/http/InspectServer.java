/*
 * Runs an HTTP server over a finished points-to analysis and answers requests chosen by query
 * parameter. Each graph request builds a small FlowGraph fragment (a method's flows, a field flow,
 * the all-instantiated or all-synchronized flow, a shortest path, one step of inputs, uses,
 * observers or receiver, or a caller-callee link), merges it into one long-lived graph and returns
 * only the fragment as JSON. Expansion requests look node ids up in that accumulated graph, so a
 * node must have come back from an earlier request before it can be expanded. Two list requests
 * return the method and field ids that seed the first queries.
 */
package com.oracle.graal.pointsto.inspect.http;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.InvokeTypeFlow;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.TypeFlow;
import com.oracle.graal.pointsto.inspect.builder.MethodGraphBuilder;
import com.oracle.graal.pointsto.inspect.builder.ShortestPathBuilder;
import com.oracle.graal.pointsto.inspect.builder.TypeFlowGraphBuilder;
import com.oracle.graal.pointsto.inspect.flow.FlowsGraphFormatter;
import com.oracle.graal.pointsto.inspect.graph.Edge;
import com.oracle.graal.pointsto.inspect.graph.FlowGraph;
import com.oracle.graal.pointsto.inspect.graph.GraphSerializer;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;
import com.google.gson.Gson;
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

/**
 * NanoHTTPD subclass whose handle method is the single entry point; all other methods are helpers
 * that build fragments for it.
 */
class InspectServer extends NanoHTTPD {

    private static final Logger LOG = Logger.getLogger(InspectServer.class.getName());

    private static final String JSON_MIME = "application/json";
    private final PointsToAnalysis analysis;
    private final GraphSerializer serializer;
    /**
     * Grows with every graph request and is never cleared; it is the lookup table for node-id
     * based requests such as expand-inputs and inspect-shortest-path.
     */
    private final FlowGraph graph;

    /**
     * Creates an empty accumulated graph bound to the same analysis that every later fragment is
     * built from.
     */
    InspectServer(String host, int port, PointsToAnalysis analysis) {
        super(host, port);
        this.analysis = analysis;
        this.serializer = new GraphSerializer();
        this.graph = FlowGraph.create(analysis);
    }

    @Override
    public Response handle(IHTTPSession session) {
        Response r;
        try {
            // A parameter may carry several values; every branch uses only the first.
            Map<String, List<String>> parms = session.getParameters();
            if (parms.containsKey("inspect-method")) {
                String methodId = parms.get("method-id").get(0);
                LOG.log(Level.INFO, "Inspect method: " + methodId);
                // A non-numeric method-id makes Integer.valueOf throw NumberFormatException, which
                // also ends in the 400 branch.
                FlowGraph subgraph = findMethodGraph(Integer.valueOf(methodId));
                // Merging before the response is what lets the client later expand nodes of this
                // fragment, since the expand helpers resolve ids against this.graph.
                this.graph.merge(subgraph);
                // Only the new fragment is serialized, not the whole accumulated graph, so the
                // client has to add it to what it already shows.
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("inspect-field")) {
                String fieldId = parms.get("field-id").get(0);
                LOG.log(Level.INFO, "Inspect field: " + fieldId);
                FlowGraph subgraph = buildFieldGraph(fieldId);
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("inspect-all-instantiated")) {
                LOG.log(Level.INFO, "Inspect all instantiated");
                FlowGraph subgraph = buildAllInstantiatedGraph();
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("inspect-all-synchronized")) {
                LOG.log(Level.INFO, "Inspect all synchronized");
                FlowGraph subgraph = buildAllSynchronizedGraph();
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("inspect-shortest-path")) {
                String sourceId = parms.get("source-id").get(0);
                String targetId = parms.get("target-id").get(0);
                // Boolean.valueOf yields true only for "true" in any letter case; any other text,
                // including an empty value, means false.
                Boolean sameState = Boolean.valueOf(parms.get("same-state").get(0));
                LOG.log(Level.INFO, "Inspect shortest path : source-id : " + sourceId + " | target-id: " + targetId);

                // Both endpoints are resolved in the accumulated graph, so they must already have
                // been returned by an earlier request.
                FlowGraph subgraph = shortestPathGraph(sourceId, targetId, sameState,
                        this.graph);
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("expand-inputs")) {
                // expand-inputs and the later expand-input are separate exact keys; containsKey
                // does no prefix matching, so one never triggers the other.
                String nodeId = parms.get("node-id").get(0);
                LOG.log(Level.INFO, "Expand node inputs: " + nodeId);
                FlowGraph subgraph = expandInputs(nodeId, this.graph);
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("expand-uses")) {
                String nodeId = parms.get("node-id").get(0);
                LOG.log(Level.INFO, "Expand node uses: " + nodeId);
                FlowGraph subgraph = expandUses(nodeId, this.graph);
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));
            } else if (parms.containsKey("expand-observers")) {
                String nodeId = parms.get("node-id").get(0);
                LOG.log(Level.INFO, "Expand node observers: " + nodeId);
                FlowGraph subgraph = expandObservers(nodeId, this.graph);
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("expand-input")) {
                String nodeId = parms.get("node-id").get(0);
                String inputId = parms.get("input-id").get(0);
                LOG.log(Level.INFO, "Expand input: node-id: " + nodeId + " | input-id: " + inputId);
                FlowGraph subgraph = expandInput(nodeId, inputId, this.graph);
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("expand-receiver")) {
                String nodeId = parms.get("node-id").get(0);
                String receiverId = parms.get("receiver-id").get(0);
                LOG.log(Level.INFO, "Expand receiver: node-id: " + nodeId + " | receiver-id: " + receiverId);
                FlowGraph subgraph = expandReceiver(nodeId, receiverId,
                        this.graph);
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("expand-use")) {
                String nodeId = parms.get("node-id").get(0);
                String useId = parms.get("use-id").get(0);
                LOG.log(Level.INFO, "Expand use: node-id: " + nodeId + " | use-id:" + useId);
                FlowGraph subgraph = expandUse(nodeId, useId, this.graph);
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("expand-observer")) {
                String nodeId = parms.get("node-id").get(0);
                String observerId = parms.get("observer-id").get(0);
                LOG.log(Level.INFO, "Expand observer: node-id: " + nodeId + " | observer-id:" + observerId);
                FlowGraph subgraph = expandObserver(nodeId, observerId,
                        this.graph);
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("expand-callee")) {
                String callerId = parms.get("caller-id").get(0);
                String invokeId = parms.get("invoke-id").get(0);
                String calleeId = parms.get("callee-id").get(0);
                LOG.log(Level.INFO, "Expand callee: caller id : " + callerId + " | invoke id: " + invokeId
                        + " | callee id: " + calleeId);
                // The caller method, the invoke node and the callee all come from ids the client
                // got in earlier responses.
                FlowGraph subgraph = expandCallee(callerId, invokeId, calleeId);
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("expand-caller")) {
                String methodId = parms.get("method-id").get(0);
                String callerId = parms.get("caller-id").get(0);
                String invokeId = parms.get("invoke-id").get(0);
                LOG.log(Level.INFO, "Expand caller: method id : " + methodId + " | caller id: " + callerId
                        + " | invoke-id: " + invokeId);
                FlowGraph subgraph = expandCaller(methodId, callerId, invokeId);
                this.graph.merge(subgraph);
                r = Response.newChunkedResponse(Status.OK, JSON_MIME, this.serializer.serialize(subgraph));

            } else if (parms.containsKey("get-method-list")) {
                // List responses are not merged into the accumulated graph; they only give the ids
                // used by inspect-method and inspect-field.
                String json = methodListJson();
                LOG.log(Level.INFO, "Get method list");
                r = Response.newChunkedResponse(Status.OK, JSON_MIME,
                        new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));

            } else if (parms.containsKey("get-field-list")) {
                String json = fieldListJson();
                LOG.log(Level.INFO, "Get field list");
                r = Response.newChunkedResponse(Status.OK, JSON_MIME,
                        new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));

            } else {
                // getQueryParameterString can be null for a request without a query, hence the
                // guard before concatenation.
                String queryStr = session.getQueryParameterString();
                String message = "Unknown request: " + session.getUri() + (queryStr != null ? queryStr : "");
                LOG.log(Level.SEVERE, message);
                r = Response.newChunkedResponse(Status.BAD_REQUEST, JSON_MIME,
                        new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            // Any Exception from a branch, such as a bad number, a missing parameter or a failed
            // cast, becomes a 400 response naming the request and the exception class.
            e.printStackTrace();
            String queryStr = session.getQueryParameterString();
            String message = "Exception on request: " + session.getUri() + (queryStr != null ? queryStr : "");
            message += " | Exception : " + e.getClass();
            LOG.log(Level.SEVERE, message);
            r = Response.newChunkedResponse(Status.BAD_REQUEST, JSON_MIME,
                    new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
        }

        // Set on success and error responses alike, so a browser page served from another origin
        // can read every response.
        r.addHeader("Access-Control-Allow-Origin", "*");
        return r;
    }

    /**
     * Adds one input-to-node edge per input of the flow; a flow with no inputs yields an empty
     * fragment. The cast fails with ClassCastException if the id names a method node rather than a
     * flow node.
     */
    private FlowGraph expandInputs(String nodeId,
                                   FlowGraph sourceGraph) {
        FlowGraph.FlowNode node = (FlowGraph.FlowNode) sourceGraph
                .getNode(nodeId);
        TypeFlow<?> flow = node.getFlow();
        FlowGraph result = FlowGraph
                .create(this.analysis);
        flow.getInputs().forEach(i -> result.merge(inputEdgeGraph(node, i)));
        return result;
    }

    /**
     * Picks the first input whose id equals inputId; if none matches, get() throws
     * NoSuchElementException and the request fails.
     */
    private FlowGraph expandInput(String nodeId, String inputId,
                                  FlowGraph sourceGraph) {
        FlowGraph.FlowNode node = (FlowGraph.FlowNode) sourceGraph
                .getNode(nodeId);
        return inputEdgeGraph(node, node.getFlow()
                .getInputs()
                .stream()
                .filter(i -> i.id() == Integer.valueOf(inputId))
                .findFirst()
                .get());
    }

    /**
     * Both guarantees stop the request when the flow has no receiver or when the client's receiver
     * id is not the receiver's current id.
     */
    private FlowGraph expandReceiver(String nodeId, String receiverId,
                                     FlowGraph sourceGraph) {

        FlowGraph.FlowNode node = (FlowGraph.FlowNode) sourceGraph
                .getNode(nodeId);
        TypeFlow<?> flow = node.getFlow();
        TypeFlow<?> receiver = flow.receiver();
        JVMCIError.guarantee(receiver != null, "The flow doesn't have a receiver!");
        JVMCIError.guarantee(receiver.id() == Integer.parseInt(receiverId),
                "Receiver ID mismatch: expected: " + receiverId + " |  actual: " + receiver.id());

        return receiverGraph(node, receiver);
    }

    /**
     * Shared by receiver expansion only; the edge runs from the receiver flow into the node and is
     * labelled "rec" with a navy style.
     */
    private FlowGraph receiverGraph(FlowGraph.FlowNode node,
                                    TypeFlow<?> flow) {
        FlowGraph result = FlowGraph
                .create(this.analysis);
        // A flow that belongs to a method graph is placed under that method's node; a flow with no
        // graph reference is added without a parent.
        result.addLabeledEdge(result.addFlowNode(flow, flow.graphRef() != null ? result.addMethodNode(flow.graphRef()) : null), node,
                "rec",
                new Edge.Style("#000080", "solid", "#000080"));
        return result;
    }

    /**
     * Input edges point from the input into the node and carry no label or custom style, unlike
     * receiver and observer edges.
     */
    private FlowGraph inputEdgeGraph(FlowGraph.FlowNode node,
                                     TypeFlow<?> input) {
        FlowGraph result = FlowGraph
                .create(this.analysis);
        result.addEdge(result.addFlowNode(input, input.graphRef() != null ? result.addMethodNode(input.graphRef()) : null), node);
        return result;
    }

    /**
     * Mirror of expandInputs over the flow's uses; an empty use set gives an empty fragment.
     */
    private FlowGraph expandUses(String nodeId,
                                 FlowGraph sourceGraph) {
        FlowGraph.FlowNode node = (FlowGraph.FlowNode) sourceGraph
                .getNode(nodeId);
        TypeFlow<?> flow = node.getFlow();
        FlowGraph result = FlowGraph
                .create(this.analysis);
        flow.getUses().forEach(u -> result.merge(useEdgeGraph(node, u)));
        return result;
    }

    /**
     * Same first-match lookup as expandInput; an unknown useId throws NoSuchElementException.
     */
    private FlowGraph expandUse(String nodeId, String useId,
                                FlowGraph sourceGraph) {
        FlowGraph.FlowNode node = (FlowGraph.FlowNode) sourceGraph
                .getNode(nodeId);
        return useEdgeGraph(node, node.getFlow()
                .getUses()
                .stream()
                .filter(u -> u.id() == Integer.valueOf(useId))
                .findFirst()
                .get());
    }

    /**
     * Edge direction is node to use, the reverse of inputEdgeGraph, so both expansions draw data
     * moving forward.
     */
    private FlowGraph useEdgeGraph(FlowGraph.FlowNode node,
                                   TypeFlow<?> use) {
        FlowGraph result = FlowGraph
                .create(this.analysis);
        result.addEdge(node, result.addFlowNode(use, use.graphRef() != null ? result.addMethodNode(use.graphRef()) : null));
        return result;
    }

    /**
     * Mirror of expandInputs over observers, with one fragment per observer merged into the
     * result.
     */
    private FlowGraph expandObservers(String nodeId,
                                      FlowGraph sourceGraph) {
        FlowGraph.FlowNode node = (FlowGraph.FlowNode) sourceGraph
                .getNode(nodeId);
        TypeFlow<?> flow = node.getFlow();
        FlowGraph result = FlowGraph
                .create(this.analysis);
        flow.getObservers().forEach(o -> result.merge(observerEdgeGraph(node, o)));
        return result;
    }

    /**
     * Same first-match lookup as expandInput; an unknown observerId throws NoSuchElementException.
     */
    private FlowGraph expandObserver(String nodeId, String observerId,
                                     FlowGraph sourceGraph) {
        FlowGraph.FlowNode node = (FlowGraph.FlowNode) sourceGraph
                .getNode(nodeId);
        return observerEdgeGraph(node, node.getFlow()
                .getObservers()
                .stream()
                .filter(o -> o.id() == Integer.valueOf(observerId))
                .findFirst()
                .get());
    }

    /**
     * Edges run from the observed node to the observer and reuse the "rec" label and navy style of
     * receiver edges.
     */
    private FlowGraph observerEdgeGraph(
            FlowGraph.FlowNode node, TypeFlow<?> observer) {
        FlowGraph result = FlowGraph
                .create(this.analysis);
        result.addLabeledEdge(node, result.addFlowNode(observer, observer.graphRef() != null ? result.addMethodNode(observer.graphRef()) : null),
                "rec",
                new Edge.Style("#000080", "solid", "#000080"));
        return result;
    }

    /**
     * Links a call site to a callee inside result: every parameter index where both the invoke's
     * actual and the callee's formal exist gets an actual-to-formal edge, then a dotted red
     * invoke-to-callee edge and a solid red caller-to-callee edge are added. Both parameter nodes
     * must already be in result, which is why callers merge the caller and callee graphs first; a
     * missing node trips a guarantee.
     */
    private FlowGraph linkCallee(FlowGraph.MethodNode callerNode,
                                 FlowGraph.MethodNode calleeNode,
                                 FlowGraph.FlowNode invokeNode,
                                 FlowGraph result) {

        InvokeTypeFlow invoke = (InvokeTypeFlow) invokeNode.getFlow();

        MethodFlowsGraph calleeGraph = calleeNode.getFlowsGraph();

        // Link formal and actual parameters.
        IntStream.range(0, invoke.actualParametersCount())
                .filter(i -> calleeGraph.getParameter(i) != null)
                .filter(i -> invoke.getActualParameter(i) != null)
                .forEach(idx -> {
                    TypeFlow<?> formalParameter = calleeGraph.getParameter(idx);
                    JVMCIError.guarantee(!(formalParameter == null),
                            "linkCallee: formalParameter is null | idx: " + idx);
                    FlowGraph.FlowNode formalParamNode = (FlowGraph.FlowNode) result
                            .getNodeById(formalParameter.id());
                    JVMCIError.guarantee(!(formalParamNode == null),
                            "linkCallee: formalParamNode is null");

                    TypeFlow<?> actualParameter = invoke.getActualParameter(idx);
                    JVMCIError.guarantee(!(actualParameter == null),
                            "linkCallee: actualParameter is null | idx: " + idx + " | formalParameter: "
                                    + formalParameter);
                    FlowGraph.FlowNode actualParamNode = (FlowGraph.FlowNode) result
                            .getNodeById(actualParameter.id());
                    JVMCIError.guarantee(
                            !(actualParamNode == null),
                            "linkCallee: actualParamNode is null");
                    result.addEdge(actualParamNode, formalParamNode);
                });
        result.addStyledEdge(invokeNode, calleeNode,
                new Edge.Style("#ff0000", "dotted", "#ff0000"));
        result.addStyledEdge(callerNode, calleeNode,
                new Edge.Style("#ff0000", "solid", "#ff0000"));

        return result;
    }

    /**
     * Builds the caller's method graph, finds the invoke node in it, adds the graph of the callee
     * whose id matches among the invoke's original callees, then links them. If no callee id
     * matches, calleeNode is null when passed to linkCallee.
     */
    private FlowGraph expandCallee(String callerId, String invokeId, String calleeId) {

        FlowGraph result = FlowGraph
                .create(this.analysis);

        FlowGraph callerGraph = findMethodGraph(Integer.valueOf(callerId));
        // Must precede linkCallee because the actual parameter nodes are looked up in result, not
        // in callerGraph.
        result.merge(callerGraph);

        FlowGraph.FlowNode invokeNode = (FlowGraph.FlowNode) callerGraph
                .getNode(invokeId);
        for (MethodFlowsGraph calleeGraph : ((InvokeTypeFlow) invokeNode.getFlow())
                .getOriginalCalleesFlows(this.analysis)) {
            // Every callee graph with this id is merged; the loop does not stop at the first
            // match.
            if (calleeGraph.id() == Integer.valueOf(calleeId)) {
                result.merge(new MethodGraphBuilder(this.analysis)
                        .build(calleeGraph));
            }
        }
        FlowGraph.MethodNode calleeNode = (FlowGraph.MethodNode) result
                .getNode(calleeId);
        linkCallee((FlowGraph.MethodNode) result.getNode(callerId),
                calleeNode, invokeNode, result);
        return result;
    }

    /**
     * Here methodId is the callee and callerId the method that calls it through invokeId; both
     * graphs are merged into result before linking so parameter nodes resolve. The caller and
     * invoke nodes are read from callerGraph, the callee node from result.
     */
    private FlowGraph expandCaller(String methodId, String callerId,
                                   String invokeId) {
        FlowGraph result = FlowGraph
                .create(this.analysis);
        result.merge(findMethodGraph(Integer.valueOf(methodId)));
        FlowGraph callerGraph = findMethodGraph(Integer.valueOf(callerId));
        result.merge(callerGraph);
        FlowGraph.MethodNode calleeNode = (FlowGraph.MethodNode) result
                .getNode(methodId);
        linkCallee((FlowGraph.MethodNode) callerGraph.getNode(callerId),
                calleeNode, (FlowGraph.FlowNode) callerGraph.getNode(invokeId), result);
        return result;
    }

    /**
     * Linear scan over every method and each of its flow graphs, since one method may have
     * several; it builds the first graph whose id matches and returns null when none does.
     */
    private FlowGraph findMethodGraph(int methodId) {

        for (AnalysisMethod aMethod : this.analysis.getUniverse().getMethods()) {

            PointsToAnalysisMethod method = PointsToAnalysis.assertPointsToAnalysisMethod(aMethod);
            for (MethodFlowsGraph flowsGraph : method.getTypeFlow().getFlows()) {
                if (flowsGraph.id() == methodId) {
                    return new MethodGraphBuilder(this.analysis)
                            .build(flowsGraph);
                }
            }
        }
        return null;
    }

    /**
     * Scans all fields without stopping, so if several share the id the last one wins; static
     * fields use the static field flow and the rest the instance field flow. Returns null when no
     * field matches; the id string is parsed again on each iteration.
     */
    private FlowGraph buildFieldGraph(String fieldId) {
        TypeFlow<?> fieldFlow = null;
        for (AnalysisField f : this.analysis.getUniverse().getFields()) {
            if (Integer.valueOf(fieldId).equals(f.getId())) {
                if (f.isStatic()) {
                    fieldFlow = f.getStaticFieldFlow();
                } else {
                    fieldFlow = f.getInstanceFieldFlow();
                }
            }
        }
        if (fieldFlow != null) {
            FlowGraph result = FlowGraph
                    .create(this.analysis);
            // The fragment holds just the field flow as a root; its neighbours come later through
            // expand requests.
            result.addRootFlow(fieldFlow);
            return result;
        }
        return null;
    }

    /**
     * Builds the fragment for the analysis-wide flow returned by getAllInstantiatedTypeFlow, so it
     * needs no ids from the client.
     */
    private FlowGraph buildAllInstantiatedGraph() {
        TypeFlow<?> instantiatedTypes = this.analysis.getAllInstantiatedTypeFlow();

        return new TypeFlowGraphBuilder(this.analysis)
                .build(instantiatedTypes);
    }

    /**
     * Same as the instantiated case, for the flow returned by getAllSynchronizedTypeFlow.
     */
    private FlowGraph buildAllSynchronizedGraph() {
        TypeFlow<?> synchronizedTypes = this.analysis.getAllSynchronizedTypeFlow();

        return new TypeFlowGraphBuilder(this.analysis)
                .build(synchronizedTypes);
    }

    /**
     * Resolves both ids to flow nodes in the given graph and hands the two flows and the sameState
     * flag to ShortestPathBuilder; a missing or non-flow node fails with a NullPointerException or
     * ClassCastException.
     */
    private FlowGraph shortestPathGraph(String sourceId, String targetId,
                                        Boolean sameState,
                                        FlowGraph sourceGraph) {

        FlowGraph.FlowNode sourceNode = (FlowGraph.FlowNode) sourceGraph
                .getNode(sourceId);
        FlowGraph.FlowNode targetNode = (FlowGraph.FlowNode) sourceGraph
                .getNode(targetId);

        TypeFlow<?> sourceFlow = sourceNode.getFlow();
        TypeFlow<?> targetFlow = targetNode.getFlow();
        return new ShortestPathBuilder(this.analysis)
                .build(ShortestPathBuilder.Query.of(sourceFlow, targetFlow, sameState));
    }

    /**
     * Produces {"methods":[...]} with one entry per flow graph, not per method: methods are
     * ordered by their "%h.%n(%p)" text and each method's graphs by their describe text. The id is
     * the flow graph id that inspect-method expects as method-id.
     */
    private String methodListJson() {
        Comparator<AnalysisMethod> methodComparator = Comparator
                .comparing(method -> method.format("%h.%n(%p)"));
        Comparator<MethodFlowsGraph> flowsComparator = Comparator
                .comparing(FlowsGraphFormatter::describe);

        JsonArray methodArray = new JsonArray();
        this.analysis.getUniverse().getMethods().stream().sorted(methodComparator)
                .forEach(method -> {
                    PointsToAnalysisMethod pToAnalysisMethod = PointsToAnalysis.assertPointsToAnalysisMethod(method);
                    pToAnalysisMethod.getTypeFlow().getFlows().stream()
                            .sorted(flowsComparator)
                            .forEach(graph -> {
                                JsonObject methodObj = new JsonObject();
                                methodObj.addProperty("label",
                                        method.format("%h.%n(%p)") + " \n" + FlowsGraphFormatter.describe(graph));
                                methodObj.addProperty("text",
                                        method.format("%h.%n(%p)") + " \n" + FlowsGraphFormatter.describe(graph));
                                methodObj.addProperty("id", graph.id());
                                methodArray.add(methodObj);
                            });
                });
        JsonObject result = new JsonObject();
        result.add("methods", methodArray);
        Gson gson = new GsonBuilder().create();
        return gson.toJson(result);
    }

    /**
     * Produces {"fields":[...]} ordered by the "%h.%n" text, with each id being the field id that
     * inspect-field expects as field-id.
     */
    private String fieldListJson() {
        Comparator<AnalysisField> fieldComparator = (f1, f2) -> f1.format("%h.%n")
                .compareTo(f2.format("%h.%n"));
        // The three-argument collect builds the array with JsonArray::new, adds each object with
        // add, and joins partial arrays with addAll.
        JsonArray fieldArray = this.analysis.getUniverse().getFields().stream()
                .sorted(fieldComparator)
                .map(field -> {
                    JsonObject fieldObj = new JsonObject();
                    fieldObj.addProperty("label", field.format("%h.%n"));
                    fieldObj.addProperty("text", field.format("%h.%n"));
                    fieldObj.addProperty("id", field.getId());
                    return fieldObj;
                })
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

        JsonObject result = new JsonObject();
        result.add("fields", fieldArray);
        Gson gson = new GsonBuilder().create();
        return gson.toJson(result);
    }
}
