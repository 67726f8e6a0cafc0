/*
 * Tests GraphSerializer and GraphModel.merge. The serializer turns a model of two nodes and two
 * edges into an object whose contents hold nodes and edges arrays. Each element of those arrays
 * has a data object with an id, and may also have a style. Edge ids join the source id and the
 * target id with a dash. The merge test checks that a node from the merged-in graph replaces the
 * receiver's node with the same id.
 */
package com.oracle.graal.pointsto.inspect.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class GraphSerializerTest {

    /**
     * A linear search that throws instead of returning null, so a missing id fails the test and
     * names that id.
     */
    private static JsonObject byId(JsonArray elements, String id) {
        for (var element : elements) {
            JsonObject data = element.getAsJsonObject().getAsJsonObject("data");
            if (data.get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError("no element " + id);
    }

    @Test
    void writesNodesAndEdgesWithIdsForTheirEnds() {
        GraphModel graph = new GraphModel();
        GraphModel.Node method = graph.addNode(new GraphModel.Node("1", "Foo.bar()"));
        // This node has method as its parent, plus an info map that holds an array and a boolean.
        GraphModel.Node flow = graph.addNode(new GraphModel.Node("2", "Param(0)", method, Map.of("uses", new Object[]{"a", 3}, "saturated", false), new GraphModel.NodeStyle()));
        graph.createEdge(flow, method);
        // Only this edge gets a label and an explicit style; the edge created above has neither.
        graph.createEdge(method, flow, "rec", new GraphModel.EdgeStyle("#000080", "solid", "#000080"));

        JsonObject contents = JsonParser.parseReader(new InputStreamReader(new GraphSerializer().toInputStream(graph), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("contents");
        JsonArray nodes = contents.getAsJsonArray("nodes");
        JsonArray edges = contents.getAsJsonArray("edges");
        assertEquals(2, nodes.size());
        assertEquals(2, edges.size());

        JsonObject methodData = byId(nodes, "1").getAsJsonObject("data");
        assertFalse(methodData.has("parent"));
        // A node made with the two-argument constructor is written with an empty info object and
        // no parent.
        assertEquals(0, methodData.getAsJsonObject("info").size());
        JsonObject flowNode = byId(nodes, "2");
        assertEquals("1", flowNode.getAsJsonObject("data").get("parent").getAsString());
        JsonObject info = flowNode.getAsJsonObject("data").getAsJsonObject("info");
        // Info values are written as strings: the number 3 inside the array becomes "3", and the
        // boolean false becomes "false".
        assertEquals("[\"a\",\"3\"]", info.get("uses").toString());
        assertEquals("false", info.get("saturated").getAsString());
        // A NodeStyle created with no arguments is written with this colour.
        assertEquals("#6D96C7", flowNode.getAsJsonObject("style").get("color").getAsString());

        // An edge id is its source id, a dash, then its target id, so the edge from flow to method
        // is "2-1".
        JsonObject plain = byId(edges, "2-1").getAsJsonObject("data");
        assertEquals("2", plain.get("source").getAsString());
        assertEquals("1", plain.get("target").getAsString());
        assertFalse(plain.has("label"));
        JsonObject labelled = byId(edges, "1-2");
        assertEquals("rec", labelled.getAsJsonObject("data").get("label").getAsString());
        assertEquals("solid", labelled.getAsJsonObject("style").get("lineStyle").getAsString());
    }

    @Test
    void mergeKeepsTheOtherGraphsElementOnAnIdClash() {
        GraphModel first = new GraphModel();
        first.addNode(new GraphModel.Node("1", "old"));
        GraphModel second = new GraphModel();
        GraphModel.Node replacement = second.addNode(new GraphModel.Node("1", "new"));
        second.addNode(new GraphModel.Node("2", "other"));

        // merge changes the receiver in place and returns it.
        assertSame(first, first.merge(second));
        // The node from second replaces the old one, and getNode(1) returns that same object.
        assertSame(replacement, first.findNode("1"));
        assertSame(replacement, first.getNode(1));
        assertEquals("other", first.findNode("2").data.label);
    }
}
