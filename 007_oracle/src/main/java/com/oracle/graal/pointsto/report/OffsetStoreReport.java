/*
 * Forms the base for report entries of stores addressed by an offset or index, including unsafe,
 * partitioned, atomic and compare-and-swap writes. Six nested subclasses each accept only their
 * own store flow subtype and return a fixed label. Everything else comes from the shared
 * toDebugMap. That method reports the method, context, position, type state, the base class's
 * uses, observers and inputs, the receiver and saturation. Unlike the offset load report, it
 * includes no declared type.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.OffsetStoreTypeFlow;

import java.util.HashMap;
import java.util.Map;

public abstract class OffsetStoreReport extends TypeFlowNode<OffsetStoreTypeFlow> {

    OffsetStoreReport(OffsetStoreTypeFlow flow, boolean skipped) {
        super(flow, skipped);
    }

    @Override
    public abstract String describe();

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        // A HashMap does not keep key order.
        Map<String, Object> properties = new HashMap<>();
        // The graph reference is read without a null guard, so each wrapped store is expected to
        // belong to a method graph.
        properties.put("method", flow.graphRef().getMethod().format("%H.%n(%p)"));
        properties.put("context", flow.context() != null ? flow.context() : "_");
        getSourcePosition().ifPresent(position -> properties.put("src-position", position));
        properties.put("typestate", getTypeState());
        properties.put("uses", getUses(bb));
        properties.put("observers", getObservers(bb));
        properties.put("inputs", getInputs(bb));
        // The receiver is passed through flowEntry with bb, as in the other reports that carry a
        // receiver.
        properties.put("receiver", flowEntry(bb, flow.receiver()));
        properties.put("saturated", flow.isSaturated());
        return properties;
    }

    public static class IndexedStoreReport extends OffsetStoreReport {

        /**
         * The narrowed parameter type is the only thing that ties this label to its flow kind, and
         * the same holds for each sibling below.
         */
        IndexedStoreReport(OffsetStoreTypeFlow.StoreIndexedTypeFlow flow, boolean skipped) {
            super(flow, skipped);
        }

        @Override
        public String describe() {
            return "IndexedStore";
        }
    }

    public static class UnsafeStoreReport extends OffsetStoreReport {

        UnsafeStoreReport(OffsetStoreTypeFlow.UnsafeStoreTypeFlow flow, boolean skipped) {
            super(flow, skipped);
        }

        @Override
        public String describe() {
            return "UnsafeStore";
        }
    }

    public static class UnsafePartitionStoreReport extends OffsetStoreReport {

        UnsafePartitionStoreReport(OffsetStoreTypeFlow.UnsafePartitionStoreTypeFlow flow, boolean skipped) {
            super(flow, skipped);
        }

        @Override
        public String describe() {
            return "UnsafePartitionStore";
        }
    }

    public static class JavaWriteReport extends OffsetStoreReport {

        JavaWriteReport(OffsetStoreTypeFlow.JavaWriteTypeFlow flow, boolean skipped) {
            super(flow, skipped);
        }

        @Override
        public String describe() {
            return "JavaWrite";
        }
    }

    public static class AtomicWriteReport extends OffsetStoreReport {

        AtomicWriteReport(OffsetStoreTypeFlow.AtomicWriteTypeFlow flow, boolean skipped) {
            super(flow, skipped);
        }

        @Override
        public String describe() {
            return "AtomicWrite";
        }
    }

    public static class CompareAndSwapReport extends OffsetStoreReport {

        /**
         * Compare-and-swap is grouped with the stores, and only its label sets it apart from the
         * other write reports.
         */
        CompareAndSwapReport(OffsetStoreTypeFlow.CompareAndSwapTypeFlow flow, boolean skipped) {
            super(flow, skipped);
        }

        @Override
        public String describe() {
            return "CompareAndSwap";
        }
    }
}
