/*
 * Report node for an array-elements flow, labelled by the array object it belongs to when one is
 * set.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.ArrayElementsTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class ArrayElementsFlowNode extends TypeFlowNode<ArrayElementsTypeFlow> {

    ArrayElementsFlowNode(ArrayElementsTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("ArrayElementsFlow\n");
        if (flow.object() != null) {
            // Double spaces in the object's text become line breaks, so an object string with two
            // such gaps spans three lines of the label.
            sb.append("object: ").append(flow.object().toString().replace("  ", "\n"));
        }

        return sb.toString();
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> map = new HashMap<>();
        // Without an object the entry is " _ " rather than being left out, so this key is always
        // present.
        map.put("object", flow.object() != null ? flow.object().toString() : " _ ");
        map.put("typestate", getTypeState());
        map.put("uses", getUses(bb));
        map.put("observers", getObservers(bb));
        map.put("inputs", getInputs(bb));
        map.put("saturated", flow.isSaturated());
        return map;
    }

}
