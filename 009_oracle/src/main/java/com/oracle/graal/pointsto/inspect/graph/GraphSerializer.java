/*
 * Turns a graph model into pretty-printed JSON and returns it as a UTF-8 byte stream. Gson gets
 * three custom serializers. GraphData becomes an object with "nodes" and "edges" arrays built from
 * the map values. Each Node and Edge is written by reflection over its exposed data and style
 * fields, with data routed to the NodeData or EdgeData serializer. Those serializers replace
 * parent, source and target Node references with plain id strings, so the output never nests whole
 * nodes inside other nodes. Since only @Expose fields are kept, the top level is an object holding
 * the model's contents field.
 */
package com.oracle.graal.pointsto.inspect.graph;

import com.oracle.graal.pointsto.inspect.graph.GraphModel.EdgeData;
import com.oracle.graal.pointsto.inspect.graph.GraphModel.GraphData;
import com.oracle.graal.pointsto.inspect.graph.GraphModel.NodeData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Graph serializer to send to client.
 */
public class GraphSerializer {

    private final Gson gson;

    public GraphSerializer() {
        GsonBuilder builder = new GsonBuilder();

        // custom serializer for NodeData
        JsonSerializer<NodeData> nodeSerializer = (nodeData, type, context) -> {
            JsonObject data = new JsonObject();

            // top-level fields
            data.addProperty("id", nodeData.id);
            data.addProperty("label", nodeData.label);
            if (nodeData.parent != null) {
                // A parent is written as its id only, e.g. a method node "5" gives "parent": "5";
                // the key is absent for top-level nodes.
                data.addProperty("parent", nodeData.parent.data.id);
            }

            // fill flow properties from info map
            JsonObject info = new JsonObject();
            // An "info" object is always emitted, and stays empty when the node has no info map.
            if (nodeData.info != null) {
                nodeData.info.forEach((prop, value) -> {
                    // A JsonElement is inserted as is; an Object[] becomes an array of toString
                    // values, e.g. {1, "a"} gives ["1","a"]; anything else becomes a string, e.g.
                    // Integer 3 gives "3".
                    if (value instanceof JsonElement) {
                        info.add(prop, (JsonElement) value);
                    } else if (value instanceof Object[]) {
                        JsonArray items = new JsonArray();
                        Arrays.stream((Object[]) value).forEach(item -> {
                            items.add(new JsonPrimitive(item.toString()));
                        });
                        info.add(prop, items);
                    } else {
                        info.addProperty(prop, value.toString());
                    }
                });
            }
            data.add("info", info);
            return data;
        };
        builder.registerTypeAdapter(NodeData.class, nodeSerializer);

        // custom serializer for EdgeData
        JsonSerializer<EdgeData> edgeSerializer = (edgeData, type, context) -> {
            JsonObject data = new JsonObject();

            // top-level fields
            data.addProperty("id", edgeData.id);
            // Endpoints are written as node ids, which the client must match against the ids in
            // the nodes array.
            data.addProperty("source", edgeData.source.data.id);
            data.addProperty("target", edgeData.target.data.id);
            // The label key is left out entirely when there is no label, rather than written as
            // null.
            if (edgeData.label != null) { // optional
                data.addProperty("label", edgeData.label);
            }
            return data;
        };
        builder.registerTypeAdapter(EdgeData.class, edgeSerializer);

        // custom serializer for GraphData
        JsonSerializer<GraphData> graphSerializer = (graphData, type, context) -> {
            JsonObject json = new JsonObject();

            JsonArray nodes = new JsonArray();
            // Each node goes through the context, so its style and its data are handled by the
            // serializers registered here.
            graphData.nodes.values().forEach((node) -> {
                nodes.add(context.serialize(node));
            });

            JsonArray edges = new JsonArray();
            graphData.edges.values().forEach((edge) -> {
                edges.add(context.serialize(edge));
            });

            json.add("nodes", nodes);
            json.add("edges", edges);
            return json;
        };
        builder.registerTypeAdapter(GraphData.class, graphSerializer);

        builder.setPrettyPrinting();
        // excludeFieldsWithoutExposeAnnotation makes reflection-based serialization of Node, Edge,
        // the styles and GraphModel skip every field not marked @Expose.
        gson = builder.excludeFieldsWithoutExposeAnnotation().create();
    }

    public InputStream toInputStream(GraphModel graph) {
        // The whole graph is rendered into one in-memory string before it is wrapped as a stream.
        String json = gson.toJson(graph);

        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }
}
