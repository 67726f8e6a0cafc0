/*
 * Builds the report entry for a load from an instance field. describe gives a short label naming
 * the field. toDebugMap collects the enclosing method, context, field details, type state, the
 * uses, observers and inputs from the TypeFlowNode base class, and the receiver flow.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.LoadFieldTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.HashMap;
import java.util.Map;

public class InstanceLoadReport extends TypeFlowNode<LoadFieldTypeFlow.LoadInstanceFieldTypeFlow> {

    InstanceLoadReport(LoadFieldTypeFlow.LoadInstanceFieldTypeFlow flow, boolean skipped) {
        super(flow, skipped);
    }

    @Override
    public String describe() {
        // The lower-case %h keeps the label short, while the debug map uses %H for the holder.
        return "InstanceLoad(" + flow.field().format("%h.%n") + ")";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        AnalysisField field = flow.field();
        // A HashMap does not keep the order in which keys are put.
        Map<String, Object> properties = new HashMap<>();
        // A flow with no graph reference gets "_" as its method, the same placeholder used for a
        // null context.
        properties.put("method", flow.graphRef() != null ? flow.graphRef().getMethod().format("%H.%n(%p)") : "_");
        properties.put("context", flow.context() != null ? flow.context() : "_");
        // The position key is present only when the base class finds a source position.
        getSourcePosition().ifPresent(position -> properties.put("src-position", position));
        properties.put("field", field.format("%H.%n"));
        properties.put("type", field.format("%T"));
        properties.put("kind", field.format("%f"));
        properties.put("typestate", getTypeState());
        properties.put("uses", getUses(bb));
        properties.put("observers", getObservers(bb));
        properties.put("inputs", getInputs(bb));
        properties.put("receiver", flowEntry(bb, flow.receiver()));
        properties.put("saturated", flow.isSaturated());
        return properties;
    }
}
