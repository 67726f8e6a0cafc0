/*
 * Builds report data for flows that read memory through an offset or index rather than a named
 * field. The abstract base does all the map building, while each nested subclass only fixes which
 * flow kind it accepts and returns a constant label. The report carries the enclosing method,
 * context, type state, linked flows, receiver, declared type and saturation flag.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.OffsetLoadTypeFlow;

import java.util.HashMap;
import java.util.Map;

public abstract class OffsetLoadNode extends FlowInfo<OffsetLoadTypeFlow> {

    /**
     * Accepts any OffsetLoadTypeFlow; each nested subclass narrows its constructor to one concrete
     * flow kind.
     */
    OffsetLoadNode(OffsetLoadTypeFlow flow, boolean registeredForTracking) {
        super(flow, registeredForTracking);
    }

    /**
     * Declared abstract again so every subclass must supply its own label.
     */
    @Override
    public abstract String describe();

    @Override
    public Map<String, Object> toMap(PointsToAnalysis bb) {
        // A HashMap, so key order in the result is not fixed.
        Map<String, Object> report = new HashMap<>();
        // graphRef is not checked here, so the flow must belong to a graph or this throws
        // NullPointerException.
        report.put("method", flow.graphRef().getMethod().format("%H.%n(%p)"));
        report.put("context", flow.context() == null ? "_" : flow.context());
        getSourcePosition().ifPresent(val -> report.put("src-position", val));
        report.put("typestate", getTypeState());
        report.put("uses", getUses(bb));
        report.put("observers", getObservers(bb));
        report.put("inputs", getInputs(bb));
        report.put("receiver", describeFlow(bb, flow.receiver()));
        // The declared type is included only in this load report; the offset store report has no
        // such key.
        report.put("declaredtype", flow.getDeclaredType().toJavaName());
        report.put("saturated", flow.isSaturated());
        return report;
    }

    /**
     * Nested subclasses differ only in the flow kind their constructor accepts and the constant
     * label returned by describe.
     */
    public static class IndexedLoadNode extends OffsetLoadNode {
        IndexedLoadNode(OffsetLoadTypeFlow.LoadIndexedTypeFlow flow, boolean registeredForTracking) {
            super(flow, registeredForTracking);
        }

        @Override
        public String describe() {
            return "IndexedLoad";
        }
    }

    public static class UnsafeLoadNode extends OffsetLoadNode {
        UnsafeLoadNode(OffsetLoadTypeFlow.UnsafeLoadTypeFlow flow, boolean registeredForTracking) {
            super(flow, registeredForTracking);
        }

        @Override
        public String describe() {
            return "UnsafeLoad";
        }
    }

    public static class JavaReadNode extends OffsetLoadNode {
        JavaReadNode(OffsetLoadTypeFlow.JavaReadTypeFlow flow, boolean registeredForTracking) {
            super(flow, registeredForTracking);
        }

        @Override
        public String describe() {
            return "JavaRead";
        }
    }

    public static class AtomicReadNode extends OffsetLoadNode {
        AtomicReadNode(OffsetLoadTypeFlow.AtomicReadTypeFlow flow, boolean registeredForTracking) {
            super(flow, registeredForTracking);
        }

        @Override
        public String describe() {
            return "AtomicRead";
        }
    }
}
