/*
 * Contract for reading, merging, mapping and scaling a profile kind's records in a CounterStore.
 * Every record is recordWidth() longs with the count in its last field, which both default methods
 * rely on.
 */
package com.oracle.svm.enterprise.profiling.kinds;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.adapters.ProfileAdapter;
import com.oracle.svm.enterprise.profiling.data.CounterStore;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePositionKey;

import java.util.Map;

public interface ProfileKind {
    long[] readRecords(CounterStore data, CodePositionKey<?> codePosition, int startSlot);
    void writeRecords(CounterStore data, CodePositionKey<?> codePosition, int startSlot, long[] records);
    <T, M> long[] mapRecords(long[] records, ProfileAdapter<T, M> adapter, Map<Integer, T> branchTargets);

    int slotCount(CodePositionKey<?> codePosition);
    int recordWidth();

    default long total(long[] records) {
        VMError.guarantee(records.length % recordWidth() == 0, "Record must contains %s fields.", recordWidth());
        long counter = 0;
        // Visits the count field of each record, which for width 3 means positions 2, 5 and 8; a
        // negative count fails the guarantee.
        for (int i = recordWidth() - 1; i < records.length; i += recordWidth()) {
            VMError.guarantee(records[i] >= 0, "Records must not contain the negative values!");
            counter += records[i];
        }
        return counter;
    }

    default void scaleRecords(CounterStore data, CodePositionKey<?> codePosition, int startSlot, double factor) {
        long[] records = readRecords(data, codePosition, startSlot);
        for (int i = recordWidth() - 1; i < records.length; i += recordWidth()) {
            // Counts are multiplied and truncated toward zero, so 7 with factor 0.5 gives 3. The
            // array is then written back at startSlot, which ProfilingData rejects by throwing
            // UnsupportedOperationException.
            records[i] = (long) (records[i] * factor);
        }
        data.write(startSlot, records);
    }
}
