/*
 * Builds the report entry for a store into an instance field, in parallel with the instance load
 * report. describe labels the field. toDebugMap gathers the method, context, field details, type
 * state, the base class's uses, observers and inputs, and the receiver flow.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.StoreFieldTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.LinkedHashMap;
import java.util.Map;

public class InstanceStoreReport extends TypeFlowNode<StoreFieldTypeFlow.StoreInstanceFieldTypeFlow> {

    InstanceStoreReport(StoreFieldTypeFlow.StoreInstanceFieldTypeFlow flow, boolean skipped) {
        super(flow, skipped);
    }

    @Override
    public String describe() {
        return "InstanceStore(" + flow.field().format("%h.%n") + ")";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        // The LinkedHashMap keeps keys in the order they are put below.
        Map<String, Object> properties = new LinkedHashMap<>();
        AnalysisField field = flow.field();

        // The graph reference is read without a null guard, so this report expects the store flow
        // to have one.
        properties.put("method", flow.graphRef().getMethod().format("%H.%n(%p)"));
        properties.put("context", flow.context() != null ? flow.context() : "_");
        getSourcePosition().ifPresent(position -> properties.put("src-position", position));
        properties.put("field", field.format("%H.%n"));
        properties.put("type", field.format("%T"));
        properties.put("kind", field.format("%f"));
        properties.put("typestate", getTypeState());
        properties.put("uses", getUses(bb));
        properties.put("observers", getObservers(bb));
        properties.put("inputs", getInputs(bb));
        // The receiver flow is passed through the base class's flowEntry together with bb.
        properties.put("receiver", flowEntry(bb, flow.receiver()));
        properties.put("saturated", flow.isSaturated());
        return properties;
    }
}
