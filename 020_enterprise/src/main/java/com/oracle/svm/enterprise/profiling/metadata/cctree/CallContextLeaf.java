/*
 * A call-tree node that also names one profiling counter slot. The constructor packs the counter
 * index and kind byte into one int. Each counter method decodes the kind into its codec and passes
 * it the store, this node's position and the decoded slot, so reads, merges and totals for one
 * leaf all address the same records.
 */
package com.oracle.svm.enterprise.profiling.metadata.cctree;

import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.enterprise.profiling.data.CounterStore;
import com.oracle.svm.enterprise.profiling.kinds.ProfileKindCodec;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;

public final class CallContextLeaf extends CallContextNode {

    @UnknownPrimitiveField
    private final int encodedInfo;

    public CallContextLeaf(CodePosition2<?> position, int idx, byte kind, CallContextNode parent) {
        // The superclass constructor appends this node to the parent's children, so a new leaf is
        // reachable from its parent at once.
        super(position, parent);
        encodedInfo = ProfilingKind.encode(idx, kind);
    }

    public long[] getCounters(CounterStore store) {
        return getKind().readRecords(store, getPosition(), getSlot());
    }

    public void setCounters(CounterStore store, long[] value) {
        getKind().mergeRecords(store, getPosition(), getSlot(), value);
    }

    public long sumCounters(CounterStore store) {
        return getKind().total(getCounters(store));
    }

    public void addValue(CounterStore store, double val) {
        getKind().scaleRecords(store, getPosition(), getSlot(), val);
    }

    public int getSlot() {
        return ProfilingKind.decodeKey(encodedInfo);
    }

    public ProfileKindCodec getKind() {
        return ProfilingKind.fromCode(ProfilingKind.decodeKind(encodedInfo)).getCodec();
    }
}
