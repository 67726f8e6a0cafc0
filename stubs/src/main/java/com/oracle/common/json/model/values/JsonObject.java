// Stand-in for the common JSON and data-tree library's API: only the members this project calls.
package com.oracle.common.json.model.values;

import java.util.LinkedHashMap;
import java.util.Map;

/** A JSON object: members by name, in the order they were added. */
public class JsonObject extends JsonValue {
    private final Map<String, JsonValue> members = new LinkedHashMap<>();

    public JsonObject() {
        super(null);
    }

    public void add(String name, Number value) {
        members.put(name, new JsonValue(value));
    }

    public void addString(String name, String value) {
        members.put(name, new JsonValue(value));
    }

    public JsonValue get(String name) {
        return members.get(name);
    }
}
