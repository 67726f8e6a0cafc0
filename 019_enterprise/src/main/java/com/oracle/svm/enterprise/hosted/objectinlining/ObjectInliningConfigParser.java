/*
 * Parses one object-inlining JSON document, whose top level must be an object, and merges its
 * optional sections into six caller-owned maps, each mapping a class name to a list of strings.
 * The maps are filled in place across every call. Because putAll is used, a class listed again in
 * a later document replaces the earlier list rather than extending it. Sections absent from a
 * document leave their maps untouched.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.svm.core.configure.ConfigurationParser;

import java.net.URI;
import java.util.ArrayList;

import org.graalvm.collections.EconomicMap;

class ObjectInliningConfigParser extends ConfigurationParser {
    /**
     * The "value_graphs" and "value_fields" sections feed valueGraphs and valueFields, the
     * "_mutable" variants feed mutableGraphs and mutableFields, and the "_types" variants feed
     * graphTypes and fieldTypes.
     */
    private static final String VALUE_GRAPHS_KEY = "value_graphs";
    private static final String VALUE_FIELDS_KEY = "value_fields";
    private static final String VALUE_GRAPHS_MUTABLE_KEY = "value_graphs_mutable";
    private static final String VALUE_FIELDS_MUTABLE_KEY = "value_fields_mutable";
    private static final String VALUE_GRAPH_TYPES_KEY = "value_graph_types";
    private static final String VALUE_FIELD_TYPES_KEY = "value_field_types";

    /**
     * References to the caller's maps, not copies, so the parsed entries are visible to the caller
     * once parsing returns.
     */
    EconomicMap<String, ArrayList<String>> valueFields;
    EconomicMap<String, ArrayList<String>> valueGraphs;
    EconomicMap<String, ArrayList<String>> mutableFields;
    EconomicMap<String, ArrayList<String>> mutableGraphs;
    EconomicMap<String, ArrayList<String>> fieldTypes;
    EconomicMap<String, ArrayList<String>> graphTypes;

    ObjectInliningConfigParser(EconomicMap<String, ArrayList<String>> valueFields,
                              EconomicMap<String, ArrayList<String>> valueGraphs,
                              EconomicMap<String, ArrayList<String>> mutableFields,
                              EconomicMap<String, ArrayList<String>> mutableGraphs,
                              EconomicMap<String, ArrayList<String>> fieldTypes,
                              EconomicMap<String, ArrayList<String>> graphTypes,
                              boolean strict) {
        super(strict);
        this.valueFields = valueFields;
        this.valueGraphs = valueGraphs;
        this.mutableFields = mutableFields;
        this.mutableGraphs = mutableGraphs;
        this.fieldTypes = fieldTypes;
        this.graphTypes = graphTypes;
    }

    @Override
    public void parseAndRegister(Object json, URI origin) {
        EconomicMap<String, Object> obj = asMap(json, "Top level of document must be an object");
        EconomicMap<String, ArrayList<String>> valueFields = (EconomicMap<String, ArrayList<String>>)obj.get(VALUE_FIELDS_KEY);
        EconomicMap<String, ArrayList<String>> valueGraphs = (EconomicMap<String, ArrayList<String>>)obj.get(VALUE_GRAPHS_KEY);
        EconomicMap<String, ArrayList<String>> mutableFields = (EconomicMap<String, ArrayList<String>>)obj.get(VALUE_FIELDS_MUTABLE_KEY);
        EconomicMap<String, ArrayList<String>> mutableGraphs = (EconomicMap<String, ArrayList<String>>)obj.get(VALUE_GRAPHS_MUTABLE_KEY);
        EconomicMap<String, ArrayList<String>> fieldTypes = (EconomicMap<String, ArrayList<String>>)obj.get(VALUE_FIELD_TYPES_KEY);
        EconomicMap<String, ArrayList<String>> graphTypes = (EconomicMap<String, ArrayList<String>>)obj.get(VALUE_GRAPH_TYPES_KEY);

        // Locals shadow the fields, so the explicit this targets the caller's maps; a missing key
        // gives null from get and is skipped.
        if (valueFields != null) {
            this.valueFields.putAll(valueFields);
        }
        if (valueGraphs != null) {
            this.valueGraphs.putAll(valueGraphs);
        }
        if (mutableFields != null) {
            this.mutableFields.putAll(mutableFields);
        }
        if (mutableGraphs != null) {
            this.mutableGraphs.putAll(mutableGraphs);
        }
        if (fieldTypes != null) {
            this.fieldTypes.putAll(fieldTypes);
        }
        if (graphTypes != null) {
            this.graphTypes.putAll(graphTypes);
        }
    }


}
