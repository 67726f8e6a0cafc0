/*
 * Holds a graph of nodes and edges in two hash maps keyed by element id, where each element pairs
 * a data payload with an optional style. Fields are marked @Expose so that a Gson built to exclude
 * fields without that annotation writes them. Subclasses add nodes through addNode, and createEdge
 * builds and stores edges; lookups by int id first convert it to its decimal string. Adding a node
 * or edge whose id already exists replaces the old one, and merge copies another model's entries
 * in, letting the argument win on equal ids.
 */
package com.oracle.graal.pointsto.inspect.graph;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes the data model for inspection graphs.
 */
public class GraphModel {

    /**
     * Common base that holds the id; the id is the key used in the maps of GraphData.
     */
    private abstract static class GraphElement {

        @Expose
        final String id;

        GraphElement(String id) {
            this.id = id;
        }

    }

    /**
     * The parent is kept as a Node reference, not an id; it is null for top-level nodes.
     */
    public static class NodeData extends GraphElement {

        @Expose
        final String label;
        @Expose
        final Node parent;
        @Expose
        final Map<String, Object> info;

        public NodeData(String id, String label, Map<String, Object> info) {
            this(id, label, null, info);
        }

        public NodeData(String id, String label, Node parent, Map<String, Object> info) {
            super(id);

            this.label = label;
            this.parent = parent;
            this.info = info;
        }

    }

    /**
     * The endpoints are Node references; serialization reduces them to their ids.
     */
    public static class EdgeData extends GraphElement {

        @Expose
        final Node source;
        @Expose
        final Node target;
        @Expose
        final String label;

        public EdgeData(String id, Node source, Node target, String label) {
            super(id);

            this.source = source;
            this.target = target;
            this.label = label;
        }

    }

    /**
     * Both no-argument and colour-only constructors fall back to the default colour and shape
     * constants.
     */
    public static class NodeStyle {

        static final String defaultColor = "#6D96C7";
        static final String defaultShape = "roundrectangle";

        @Expose
        final String color;
        @Expose
        final String shape;

        public NodeStyle() {
            this(defaultColor, defaultShape);
        }

        public NodeStyle(String color) {
            this(color, defaultShape);
        }

        NodeStyle(String color, String shape) {
            this.color = color;
            this.shape = shape;
        }

    }

    /**
     * Every constructor chains to the five-argument form, so style is null unless it is passed
     * explicitly.
     */
    public static class Node {

        @Expose
        final NodeData data;
        @Expose
        final NodeStyle style;

        public Node(String id, String label) {
            this(id, label, null, null);
        }

        public Node(String id, String label, Map<String, Object> info) {
            this(id, label, null, info);
        }

        public Node(String id, String label, Node parent) {
            this(id, label, parent, null);
        }

        Node(String id, String label, Node parent, Map<String, Object> info) {
            this(id, label, parent, info, null);
        }

        public Node(String id, String label, Node parent, Map<String, Object> info, NodeStyle style) {
            this.data = new NodeData(id, label, parent, info);
            this.style = style;
        }

    }

    /**
     * The two-argument constructor keeps the default solid line style and sets only the colours.
     */
    public static class EdgeStyle {

        static final String defaultColor = "#04121F";
        static final String defaultLineStyle = "solid";
        static final String defaultArrowColor = "#04121F";

        @Expose
        final String lineColor;
        @Expose
        final String lineStyle;
        @Expose
        final String arrowColor;

        public EdgeStyle() {
            this(defaultColor, defaultLineStyle, defaultArrowColor);
        }

        public EdgeStyle(String lineColor, String arrowColor) {
            this(lineColor, defaultLineStyle, arrowColor);
        }

        public EdgeStyle(String lineColor, String lineStyle, String arrowColor) {
            this.lineColor = lineColor;
            this.lineStyle = lineStyle;
            this.arrowColor = arrowColor;
        }

    }

    public static class Edge {

        @Expose
        final EdgeData data;
        @Expose
        final EdgeStyle style;

        public Edge(Node source, Node target) {
            this(source, target, null, null);
        }

        public Edge(Node source, Node target, String label) {
            this(source, target, label, null);
        }

        /**
         * The edge id joins the endpoint ids with a dash, e.g. source "3" and target "7" give
         * "3-7". Because of this the map holds at most one edge per ordered pair.
         */
        Edge(Node source, Node target, String label, EdgeStyle style) {
            this.data = new EdgeData(source.data.id + "-" + target.data.id, source, target, label);
            this.style = style;
        }

    }

    /**
     * HashMap storage gives no ordering, so the node and edge order in serialized output is
     * unspecified.
     */
    static class GraphData {

        @Expose
        final Map<String, Node> nodes;
        @Expose
        final Map<String, Edge> edges;

        GraphData() {
            nodes = new HashMap<>();
            edges = new HashMap<>();
        }

    }

    @Expose
    private final GraphData contents;

    GraphModel() {
        contents = new GraphData();
    }

    /**
     * A node whose id already exists overwrites the stored one; the node passed in is returned so
     * callers can chain or cast it.
     */
    Node addNode(Node node) {
        contents.nodes.put(node.data.id, node);
        return node;
    }

    /**
     * Leaves both label and style null, so the edge is drawn with the client's defaults.
     */
    public Edge createEdge(Node source, Node target) {
        return createEdge(source, target, null, null);
    }

    public Edge createEdge(Node source, Node target, EdgeStyle style) {
        return addEdge(new Edge(source, target, null, style));
    }

    public Edge createEdge(Node source, Node target, String label, EdgeStyle style) {
        return addEdge(new Edge(source, target, label, style));
    }

    private Edge addEdge(Edge edge) {
        contents.edges.put(edge.data.id, edge);
        return edge;
    }

    /**
     * Converts the int id to its decimal string, e.g. 42 to "42", to match how node ids are
     * stored.
     */
    boolean hasNode(int id) {
        return containsId(String.valueOf(id));
    }

    private boolean containsId(String id) {
        return contents.nodes.containsKey(id);
    }

    public Node getNode(int id) {
        return findNode(String.valueOf(id));
    }

    public Node findNode(String id) {
        return contents.nodes.get(id);
    }

    /**
     * putAll copies references, so both models then share the same Node and Edge objects. Returns
     * this so calls can be chained.
     */
    public GraphModel merge(GraphModel graph) {
        contents.nodes.putAll(graph.contents.nodes);
        contents.edges.putAll(graph.contents.edges);

        return this;
    }

}
