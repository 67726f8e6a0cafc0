/*
 * Decodes virtual call-site type profiles into pairs of type and hit count. A TypeArrayPositionKey
 * gives one counter slot per known type id. Any other key uses a fixed block of sixteen slots: the
 * first eight hold types and the next eight hold their counts. A writable store already holds
 * pairs and returns them unchanged.
 */
package com.oracle.svm.enterprise.profiling.kinds;

import com.oracle.svm.enterprise.profiling.data.CounterStore;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePositionKey;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.TypeArrayPositionKey;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * This profile decodes the samples collected in callsites recording one hit counter for each type
 * observed at a callsite.
 */
public class VirtualInvokeKind extends ProfileRecordKind {
    public static final int RECORD_WIDTH = 2;
    public static final int SLOT_COUNT = 8;
    public static final int COUNT_INDEX = 1;

    @Platforms(Platform.HOSTED_ONLY.class)
    public VirtualInvokeKind() {
    }

    @Override
    public int slotCount(CodePositionKey<?> codePosition) {
        // The default of 16 slots covers both halves of the fixed layout; a type-array key
        // replaces it with one slot per type id.
        int count = 2 * SLOT_COUNT;
        if (codePosition instanceof TypeArrayPositionKey typeKey) {
            count = typeKey.getTypeIds().length;
        }
        return count;
    }

    @Override
    public int recordWidth() {
        return 2;
    }

    @Override
    public long[] readRecords(CounterStore data, CodePositionKey<?> codePosition, int startSlot) {
        long[] counts = data.read(startSlot, slotCount(codePosition));
        // Only a read-only store's raw slots are converted; a writable store's array is returned
        // as stored.
        if (data.isReadOnly()) {
            List<Long> records = new ArrayList<>();
            if (codePosition instanceof TypeArrayPositionKey typeKey) {
                int[] typeIds = typeKey.getTypeIds();
                for (int i = 0; i < typeIds.length; i++) {
                    long count = counts[i];
                    // Types never hit are dropped, so only types with a positive count remain; for
                    // example, ids [10, 20] with counters [0, 5] give [20, 5].
                    if (count > 0) {
                        records.add((long) typeIds[i]);
                        records.add(count);
                    }
                }
            } else {
                // Types occupy the first SLOT_COUNT slots, their counts the next SLOT_COUNT slots.
                for (int i = 0; i < VirtualInvokeKind.SLOT_COUNT; i++) {
                    long type = counts[i];
                    long count = counts[VirtualInvokeKind.SLOT_COUNT + i];
                    // Slots whose type value is zero or below are skipped together with their
                    // paired counts.
                    if (type > 0) {
                        records.add(type);
                        records.add(count);
                    }
                }
            }
            return records.stream().mapToLong(l -> l).toArray();
        } else {
            return counts;
        }
    }
}
