/*
 * Codec for virtual-call profiles stored as [type, count] pairs. A TypeCodePosition sets the
 * record length to its number of type ids, with one counter per type. Any other position uses 2 *
 * PROFILE_SLOTS slots, with type ids in the first half and counts in the second. For a read-only
 * store, readRecords turns either layout into pairs; a writable store returns the raw counters.
 */
package com.oracle.svm.enterprise.profiling.kinds;

import com.oracle.svm.enterprise.profiling.data.CounterStore;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.TypeCodePosition;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public class VirtualInvokeKind extends AbstractProfileKindCodec {
    public static final int PROFILE_SLOTS = 8;
    public static final int FIELDS_PER_ENTRY = 2;
    public static final int SINGLE_FIELD = 1;

    @Platforms(Platform.HOSTED_ONLY.class)
    public VirtualInvokeKind() {
    }

    @Override
    public int recordLength(CodePosition2<?> codePosition) {
        int fieldCount = 2 * PROFILE_SLOTS;
        if (codePosition instanceof TypeCodePosition) {
            fieldCount = ((TypeCodePosition) codePosition).getTypeIds().length;
        }
        return fieldCount;
    }

    @Override
    public int fieldCount() {
        // [type: int, count: int]
        return FIELDS_PER_ENTRY;
    }

    @Override
    public long[] readRecords(CounterStore store, CodePosition2<?> codePosition, int fieldCount) {
        long[] counterData = store.getCounts(fieldCount, recordLength(codePosition));
        if (store.isReadOnly()) {
            List<Long> records = new ArrayList<>();
            // Counter i belongs to typeIds[i], and only positive counts are kept. Example: type
            // ids [7, 9] with counters [0, 4] give [9, 4].
            if (codePosition instanceof TypeCodePosition) {
                TypeCodePosition position = (TypeCodePosition) codePosition;
                int[] typeIds = position.getTypeIds();
                for (int index = 0; index < typeIds.length; ++index) {
                    long count = counterData[index];
                    if (count > 0) {
                        records.add((long) typeIds[index]);
                        records.add(count);
                    }
                }
            } else {
                // Slot i's count sits at PROFILE_SLOTS + i. Slots whose type id is not positive
                // are skipped whatever their count.
                for (int index = 0; index < PROFILE_SLOTS; ++index) {
                    long typeId = counterData[index];
                    long count = counterData[PROFILE_SLOTS + index];
                    if (typeId > 0) {
                        records.add(typeId);
                        records.add(count);
                    }
                }
            }

            return records.stream().mapToLong(Long::longValue).toArray();
        }

        return counterData;
    }
}
