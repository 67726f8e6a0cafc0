/*
 * Reads one object-inlining JSON configuration and merges its six sections into maps supplied by
 * the caller. Each section maps a class name to a list of strings. The value and mutable sections
 * list field names, and the type sections list scope prefixes. The parser only accumulates
 * entries; the caller reads the maps after all configuration sources have been parsed.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.svm.core.configure.ConfigurationParser;
import org.graalvm.util.json.JSONParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;

class ObjectInliningConfigParser extends ConfigurationParser {
    private static final String VALUE_GRAPHS_KEY = "value_graphs";
    private static final String VALUE_FIELDS_KEY = "value_fields";

    private static final String MUTABLE_VALUE_GRAPHS_KEY = "value_graphs_mutable";
    private static final String MUTABLE_VALUE_FIELDS_KEY = "value_fields_mutable";

    private static final String VALUE_GRAPH_TYPES_KEY = "value_graph_types";
    private static final String VALUE_FIELD_TYPES_KEY = "value_field_types";

    Map<String, ArrayList<String>> valueFields;
    Map<String, ArrayList<String>> valueGraphs;
    Map<String, ArrayList<String>> mutableValueFields;
    Map<String, ArrayList<String>> mutableValueGraphs;
    Map<String, ArrayList<String>> valueFieldTypes;
    Map<String, ArrayList<String>> valueGraphTypes;

    /**
     * The maps are stored by reference, so each parseAndRegister call writes straight into the
     * caller's collections.
     */
    ObjectInliningConfigParser(Map<String, ArrayList<String>> valueFields, Map<String, ArrayList<String>> valueGraphs, Map<String, ArrayList<String>> mutableValueFields,
                               Map<String, ArrayList<String>> mutableValueGraphs, Map<String, ArrayList<String>> valueFieldTypes, Map<String, ArrayList<String>> valueGraphTypes, boolean strictConfiguration) {
        super(strictConfiguration);
        this.valueFields = valueFields;
        this.valueGraphs = valueGraphs;
        this.mutableValueFields = mutableValueFields;
        this.mutableValueGraphs = mutableValueGraphs;
        this.valueFieldTypes = valueFieldTypes;
        this.valueGraphTypes = valueGraphTypes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void parseAndRegister(Reader reader) throws IOException {
        // The top-level JSON object is expected to hold, under each known key, an object from
        // class name to a list of strings. Keys other than the six constants are ignored.
        Map<String, Map<String, ArrayList<String>>> json = (Map<String, Map<String, ArrayList<String>>>) new JSONParser(reader).parse();
        Map<String, ArrayList<String>> newValueFields = json.get(VALUE_FIELDS_KEY);
        Map<String, ArrayList<String>> newValueGraphs = json.get(VALUE_GRAPHS_KEY);
        Map<String, ArrayList<String>> newMutableValueFields = json.get(MUTABLE_VALUE_FIELDS_KEY);
        Map<String, ArrayList<String>> newMutableValueGraphs = json.get(MUTABLE_VALUE_GRAPHS_KEY);
        Map<String, ArrayList<String>> newValueFieldTypes = json.get(VALUE_FIELD_TYPES_KEY);
        Map<String, ArrayList<String>> newValueGraphTypes = json.get(VALUE_GRAPH_TYPES_KEY);

        // An absent section leaves its map untouched. putAll replaces by class name, so if two
        // sources list the same class in the same section, the list from the source parsed last
        // wins instead of being merged with the earlier one.
        if (newValueFields != null) {
            valueFields.putAll(newValueFields);
        }

        if (newValueGraphs != null) {
            valueGraphs.putAll(newValueGraphs);
        }

        if (newMutableValueFields != null) {
            mutableValueFields.putAll(newMutableValueFields);
        }

        if (newMutableValueGraphs != null) {
            mutableValueGraphs.putAll(newMutableValueGraphs);
        }

        if (newValueFieldTypes != null) {
            valueFieldTypes.putAll(newValueFieldTypes);
        }

        if (newValueGraphTypes != null) {
            valueGraphTypes.putAll(newValueGraphTypes);
        }
    }

}
