/*
 * Builds report data for flows that write memory through an offset or index, covering indexed,
 * unsafe, partitioned unsafe, Java write, atomic write and compare-and-swap flows. The abstract
 * base builds the whole map, and the six nested subclasses only restrict the accepted flow kind
 * and return a fixed label. The report lists the method, context, type state, linked flows,
 * receiver and saturation flag.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.OffsetStoreTypeFlow;

import java.util.HashMap;
import java.util.Map;

public abstract class OffsetStoreNode extends FlowInfo<OffsetStoreTypeFlow> {

    /**
     * Accepts any OffsetStoreTypeFlow; subclass constructors narrow this to a single concrete flow
     * kind.
     */
    OffsetStoreNode(OffsetStoreTypeFlow flow, boolean registeredForTracking) {
        super(flow, registeredForTracking);
    }

    /**
     * Redeclared abstract so each subclass must provide its label.
     */
    @Override
    public abstract String describe();

    @Override
    public Map<String, Object> toMap(PointsToAnalysis bb) {
        // A HashMap, so key order in the result is not fixed.
        Map<String, Object> report = new HashMap<>();
        // graphRef is used without a null check, so the flow must belong to a graph.
        report.put("method", flow.graphRef().getMethod().format("%H.%n(%p)"));
        report.put("context", flow.context() == null ? "_" : flow.context());
        getSourcePosition().ifPresent(val -> report.put("src-position", val));
        report.put("typestate", getTypeState());
        report.put("uses", getUses(bb));
        report.put("observers", getObservers(bb));
        report.put("inputs", getInputs(bb));
        // The receiver flow goes through the shared describeFlow helper, as in the other offset
        // and field reports.
        report.put("receiver", describeFlow(bb, flow.receiver()));
        report.put("saturated", flow.isSaturated());
        return report;
    }

    /**
     * Each nested subclass keeps the base report unchanged; only its accepted flow kind and
     * constant label differ.
     */
    public static class IndexedStoreNode extends OffsetStoreNode {
        IndexedStoreNode(OffsetStoreTypeFlow.StoreIndexedTypeFlow flow, boolean registeredForTracking) {
            super(flow, registeredForTracking);
        }

        @Override
        public String describe() {
            return "IndexedStore";
        }
    }

    public static class UnsafeStoreNode extends OffsetStoreNode {
        UnsafeStoreNode(OffsetStoreTypeFlow.UnsafeStoreTypeFlow flow, boolean registeredForTracking) {
            super(flow, registeredForTracking);
        }

        @Override
        public String describe() {
            return "UnsafeStore";
        }
    }

    /**
     * Its constructor takes only the partition variant of the unsafe store flow, so a plain unsafe
     * store flow must use UnsafeStoreNode instead.
     */
    public static class UnsafePartitionStoreNode extends OffsetStoreNode {
        UnsafePartitionStoreNode(OffsetStoreTypeFlow.UnsafePartitionStoreTypeFlow flow, boolean registeredForTracking) {
            super(flow, registeredForTracking);
        }

        @Override
        public String describe() {
            return "UnsafePartitionStore";
        }
    }

    public static class JavaWriteNode extends OffsetStoreNode {
        JavaWriteNode(OffsetStoreTypeFlow.JavaWriteTypeFlow flow, boolean registeredForTracking) {
            super(flow, registeredForTracking);
        }

        @Override
        public String describe() {
            return "JavaWrite";
        }
    }

    public static class AtomicWriteNode extends OffsetStoreNode {
        AtomicWriteNode(OffsetStoreTypeFlow.AtomicWriteTypeFlow flow, boolean registeredForTracking) {
            super(flow, registeredForTracking);
        }

        @Override
        public String describe() {
            return "AtomicWrite";
        }
    }

    /**
     * Compare-and-swap flows are reported as stores through this base, with the same keys as the
     * other offset writes.
     */
    public static class CompareAndSwapNode extends OffsetStoreNode {
        CompareAndSwapNode(OffsetStoreTypeFlow.CompareAndSwapTypeFlow flow, boolean registeredForTracking) {
            super(flow, registeredForTracking);
        }

        @Override
        public String describe() {
            return "CompareAndSwap";
        }
    }
}
