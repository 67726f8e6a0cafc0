// Stand-in for the common JSON and data-tree library's API: only the members this project calls.
package com.oracle.common.json.model.values;

/** A JSON value: a number or a string here, or an object or array in the subclasses. */
public class JsonValue {
    private final Object value;

    public JsonValue(Object value) {
        this.value = value;
    }

    public String asString() {
        return String.valueOf(value);
    }
}
