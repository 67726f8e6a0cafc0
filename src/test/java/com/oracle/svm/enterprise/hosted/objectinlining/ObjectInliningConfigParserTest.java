/*
 * Checks that ObjectInliningConfigParser copies each of six JSON sections into its own map, keyed
 * by class name. It also checks that a later document replaces one class's list while other
 * classes and sections it does not name stay as they were. One parser holds the six maps across
 * parse calls, so the two documents in the first test must be read in the order shown. A top-level
 * JSON array is refused with JsonParserException.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.junit.jupiter.api.Test;

import jdk.graal.compiler.util.json.JsonParser;
import jdk.graal.compiler.util.json.JsonParserException;

/** Object inlining documents read into the maps from class names to field names and rules. */
class ObjectInliningConfigParserTest {
    /**
     * The parser gets these maps in list order, so maps.get(i) belongs to the i-th section as the
     * asserts pin it: value_fields, value_graphs, value_fields_mutable, value_graphs_mutable,
     * value_field_types, value_graph_types.
     */
    private final List<EconomicMap<String, ArrayList<String>>> maps = List.of(EconomicMap.create(), EconomicMap.create(), EconomicMap.create(),
                    EconomicMap.create(), EconomicMap.create(), EconomicMap.create());
    private final ObjectInliningConfigParser parser = new ObjectInliningConfigParser(maps.get(0), maps.get(1), maps.get(2), maps.get(3), maps.get(4), maps.get(5), true);

    private void parse(String json) throws IOException {
        // The text is parsed into a JSON value first, and the fixed URI goes along with it as the
        // document's origin.
        parser.parseAndRegister(new JsonParser(new StringReader(json)).parse(), URI.create("file:///object-inlining-config.json"));
    }

    @Test
    void eachSectionFillsItsMapAndALaterDocumentReplacesAClassEntry() throws IOException {
        parse("""
                        {"value_fields": {"a.Point": ["x", "y"]},
                         "value_graphs": {"a.Line": ["start"]},
                         "value_fields_mutable": {"a.Box": ["w"]},
                         "value_graphs_mutable": {"a.Tree": ["left", "right"]},
                         "value_field_types": {"a.Point": ["!java.", "*"]},
                         "value_graph_types": {"a.Line": ["a."]}}
                        """);
        assertEquals(List.of("x", "y"), maps.get(0).get("a.Point"));
        assertEquals(List.of("start"), maps.get(1).get("a.Line"));
        assertEquals(List.of("w"), maps.get(2).get("a.Box"));
        assertEquals(List.of("left", "right"), maps.get(3).get("a.Tree"));
        assertEquals(List.of("!java.", "*"), maps.get(4).get("a.Point"));
        assertEquals(List.of("a."), maps.get(5).get("a.Line"));

        // This document names a.Point again with ["z"] and adds a.Pair.
        parse("""
                        {"value_fields": {"a.Point": ["z"], "a.Pair": ["first"]}}
                        """);
        // a.Point's old list ["x", "y"] is replaced, not appended to, so value_fields holds
        // exactly two entries: a.Point and a.Pair.
        assertEquals(List.of("z"), maps.get(0).get("a.Point"));
        assertEquals(2, maps.get(0).size());
        // A section the document lacks leaves its map as it was.
        assertTrue(maps.get(3).containsKey("a.Tree"));
        // a.Pair was listed under value_fields only, so it must not show up in the value_graphs
        // map.
        assertFalse(maps.get(1).containsKey("a.Pair"));
    }

    @Test
    void aDocumentThatIsNoObjectIsRefused() {
        // The top level is an array rather than an object.
        assertThrows(JsonParserException.class, () -> parse("[\"a.Point\"]"));
    }
}
