/*
 * Reports the unknown type flow with a fixed label and only its uses, inputs and type state.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.UnknownTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class UnknownReport extends TypeFlowNode<UnknownTypeFlow> {
    UnknownReport(UnknownTypeFlow flow) {
        // The skipped flag is always false for this report.
        super(flow, false);
    }

    @Override
    public String describe() {
        return "Unknown";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("uses", getUses(bb));
        properties.put("inputs", getInputs(bb));
        properties.put("typestate", getTypeState());
        return properties;
    }
}
