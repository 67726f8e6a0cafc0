// Stand-in for the common JSON and data-tree library's API: only the members this project calls.
package com.oracle.common.data.tree.nodes;

import com.oracle.common.json.model.values.JsonObject;

/** An object node of the data tree: a JSON object. */
public class ObjectNode extends JsonObject {
    public void putNumber(String name, Number value) {
        add(name, value);
    }

    public void putString(String name, String value) {
        addString(name, value);
    }
}
