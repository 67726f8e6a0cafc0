/*
 * Forms the base for report entries of loads addressed by an offset or index rather than by a
 * named field. toDebugMap is shared by the four nested subclasses, one per load flow kind. Each
 * subclass only supplies a fixed label. Each subclass constructor accepts only its own flow
 * subtype, so the label always matches the flow it wraps.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.OffsetLoadTypeFlow;

import java.util.HashMap;
import java.util.Map;

public abstract class OffsetLoadReport extends TypeFlowNode<OffsetLoadTypeFlow> {

    OffsetLoadReport(OffsetLoadTypeFlow flow, boolean skipped) {
        super(flow, skipped);
    }

    @Override
    public abstract String describe();

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        // No field is named for these loads, so the receiver and the declared type identify the
        // access. A HashMap does not keep key order.
        Map<String, Object> properties = new HashMap<>();
        // The graph reference is read without a null guard, so each wrapped load is expected to
        // have one.
        properties.put("method", flow.graphRef().getMethod().format("%H.%n(%p)"));
        properties.put("context", flow.context() != null ? flow.context() : "_");
        getSourcePosition().ifPresent(position -> properties.put("src-position", position));
        properties.put("typestate", getTypeState());
        properties.put("uses", getUses(bb));
        properties.put("observers", getObservers(bb));
        properties.put("inputs", getInputs(bb));
        properties.put("receiver", flowEntry(bb, flow.receiver()));
        properties.put("declaredtype", flow.getDeclaredType().toJavaName());
        properties.put("saturated", flow.isSaturated());
        return properties;
    }

    public static class IndexedLoadReport extends OffsetLoadReport {

        /**
         * The constructor parameter is narrowed to one flow subtype but stored through the base
         * constructor as an OffsetLoadTypeFlow.
         */
        IndexedLoadReport(OffsetLoadTypeFlow.LoadIndexedTypeFlow flow, boolean skipped) {
            super(flow, skipped);
        }

        @Override
        public String describe() {
            return "IndexedLoad";
        }
    }

    public static class UnsafeLoadReport extends OffsetLoadReport {

        UnsafeLoadReport(OffsetLoadTypeFlow.UnsafeLoadTypeFlow flow, boolean skipped) {
            super(flow, skipped);
        }

        @Override
        public String describe() {
            return "UnsafeLoad";
        }
    }

    public static class JavaReadReport extends OffsetLoadReport {

        JavaReadReport(OffsetLoadTypeFlow.JavaReadTypeFlow flow, boolean skipped) {
            super(flow, skipped);
        }

        @Override
        public String describe() {
            return "JavaRead";
        }
    }

    public static class AtomicReadReport extends OffsetLoadReport {

        AtomicReadReport(OffsetLoadTypeFlow.AtomicReadTypeFlow flow, boolean skipped) {
            super(flow, skipped);
        }

        @Override
        public String describe() {
            return "AtomicRead";
        }
    }
}
