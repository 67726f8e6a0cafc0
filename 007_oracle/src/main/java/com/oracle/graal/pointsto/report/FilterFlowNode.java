/*
 * Report node for a filter flow, labelled by the type it filters on.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.FilterTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class FilterFlowNode extends TypeFlowNode<FilterTypeFlow> {

    FilterFlowNode(FilterTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        return "Filter(" + flow.getDeclaredType().toJavaName(false) + ")";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> map = new HashMap<>();
        // A flow without a graph gets the string "null" instead of a method, so this key is always
        // present.
        map.put("method", flow.graphRef() != null ? flow.graphRef().getMethod().format("%H.%n(%p)") : "null");
        map.put("context", flow.context() != null ? flow.context() : "_");
        // The declared type is stored as an object, not as a string, so how it prints is left to
        // whatever consumes the map.
        map.put("filtertype", flow.getDeclaredType());
        // These two flags record the filter's settings; the HashMap gives the keys no fixed order.
        map.put("isAssignable", flow.isAssignable());
        map.put("includeNull", flow.includeNull());
        getSourcePosition()
                        .ifPresent(position -> map.put("src-position", position));
        map.put("typestate", getTypeState());
        map.put("uses", getUses(bb));
        map.put("observers", getObservers(bb));
        map.put("inputs", getInputs(bb));
        map.put("saturated", flow.isSaturated());
        return map;
    }
}
