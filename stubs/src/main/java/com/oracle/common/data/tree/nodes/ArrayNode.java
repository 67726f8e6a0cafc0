// Stand-in for the common JSON and data-tree library's API: only the members this project calls.
package com.oracle.common.data.tree.nodes;

import com.oracle.common.json.model.values.JsonArray;

/** An array node of the data tree: a JSON array. */
public class ArrayNode extends JsonArray {
}
