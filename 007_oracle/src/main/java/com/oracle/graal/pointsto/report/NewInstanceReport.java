/*
 * Builds the report entry for an allocation flow. describe names the allocated type. toDebugMap
 * adds the method, context, position, qualified type, type state, the base class's uses, observers
 * and inputs, and saturation.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.NewInstanceTypeFlow;

import java.util.LinkedHashMap;
import java.util.Map;

public class NewInstanceReport extends TypeFlowNode<NewInstanceTypeFlow> {

    NewInstanceReport(NewInstanceTypeFlow flow, boolean skipped) {
        super(flow, skipped);
    }

    @Override
    public String describe() {
        // toJavaName(false) gives the unqualified name for the label, and the debug map asks for
        // the qualified one.
        return "NewInstance(" + flow.getDeclaredType().toJavaName(false) + ")";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> properties = new LinkedHashMap<>();
        // A missing graph reference is shown as "_".
        properties.put("method", flow.graphRef() != null ? flow.graphRef().getMethod().format("%H.%n(%p)") : "_");
        properties.put("context", flow.context() != null ? flow.context() : "_");
        getSourcePosition().ifPresent(position -> properties.put("src-position", position));
        properties.put("type", flow.getDeclaredType().toJavaName(true));
        properties.put("typestate", getTypeState());
        properties.put("uses", getUses(bb));
        properties.put("observers", getObservers(bb));
        properties.put("inputs", getInputs(bb));
        properties.put("saturated", flow.isSaturated());
        return properties;
    }
}
