/*
 * Codec for monitor profiles whose record length is the extra value of an ExtraCodePosition, or 0
 * for any other position. A read-only store returns the counters compacted into [index, count]
 * pairs, keeping only positive counters. A writable store returns the raw counter array.
 */
package com.oracle.svm.enterprise.profiling.kinds;

import com.oracle.svm.enterprise.profiling.data.CounterStore;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.ExtraCodePosition;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public final class MonitorKind extends AbstractProfileKindCodec {
    private static final int PAIR_SIZE = 2;
    public static final int DEFAULT_FIELD = 1;

    @Platforms(Platform.HOSTED_ONLY.class)
    public MonitorKind() {
    }

    @Override
    public long[] readRecords(CounterStore store, CodePosition2<?> codePosition, int fieldCount) {
        long[] counterData = store.getCounts(fieldCount, recordLength(codePosition));
        if (store.isReadOnly()) {
            List<Long> records = new ArrayList<>();
            // Example: counters [0, 3, 0, 2] become [1, 3, 3, 2]. An all-zero array yields an
            // empty one.
            for (int indx = 0; indx < counterData.length; ++indx) {
                if (counterData[indx] > 0) {
                    records.add((long) indx);
                    records.add(counterData[indx]);
                }
            }

            return records.stream().mapToLong(Long::longValue).toArray();
        }

        return counterData;
    }

    @Override
    public int recordLength(CodePosition2<?> codePosition) {
        int maxLength = 0;
        if (codePosition instanceof ExtraCodePosition) {
            ExtraCodePosition position = (ExtraCodePosition) codePosition;
            maxLength = position.getExtra();
        }

        return maxLength;
    }

    @Override
    public int fieldCount() {
        // [index, count]
        return PAIR_SIZE;
    }
}
