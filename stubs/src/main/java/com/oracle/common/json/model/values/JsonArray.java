// Stand-in for the common JSON and data-tree library's API: only the members this project calls.
package com.oracle.common.json.model.values;

import java.util.ArrayList;
import java.util.List;

/** A JSON array. */
public class JsonArray extends JsonValue {
    private final List<JsonValue> items = new ArrayList<>();

    public JsonArray() {
        super(null);
    }

    public void add(JsonValue item) {
        items.add(item);
    }

    public void addAll(JsonArray other) {
        items.addAll(other.items);
    }
}
