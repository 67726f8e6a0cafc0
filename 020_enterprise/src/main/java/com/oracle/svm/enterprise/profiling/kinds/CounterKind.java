/*
 * Codec for profiles that keep one counter per code position, read straight from the store at the
 * given field start. Merging requires exactly one element on both sides and adds the other counter
 * into the array read back. Translation checks that the record has one element and returns it
 * unchanged. Because fieldCount is 1, the default total and scaling in ProfileKindCodec treat
 * every element as a count.
 */
package com.oracle.svm.enterprise.profiling.kinds;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.data.CounterStore;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.adapters.Converter;

import java.util.Map;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public class CounterKind implements ProfileKindCodec {
    public static final int FIRST_FIELD = 0;
    public static final int SINGLE_FIELD = 1;
    private static final int COUNT_FIELD = 1;

    @Platforms(Platform.HOSTED_ONLY.class)
    public CounterKind() {
    }

    @Override
    public long[] readRecords(CounterStore store, CodePosition2<?> codePosition, int fldStart) {
        return store.getCounts(fldStart, recordLength(codePosition));
    }

    @Override
    public void mergeRecords(CounterStore store, CodePosition2<?> codePosition, int fldStart, long[] otherCounters) {
        long[] originalCounters = readRecords(store, codePosition, fldStart);
        // Anything other than two single counters is a fatal error rather than a partial merge.
        VMError.guarantee(originalCounters.length == SINGLE_FIELD && otherCounters.length == SINGLE_FIELD, "Records must have only one element.");

        originalCounters[FIRST_FIELD] += otherCounters[FIRST_FIELD];
    }

    @Override
    public <T, M> long[] translateRecords(long[] values, Converter<T, M> converter, Map<Integer, T> indexCardinalityMap) {
        if (values.length != SINGLE_FIELD) {
            throw VMError.shouldNotReachHere("Record must contains 1 fields.");
        }

        return values;
    }

    @Override
    public int recordLength(CodePosition2<?> codePosition) {
        return SINGLE_FIELD;
    }

    @Override
    public int fieldCount() {
        // A single counter per record.
        return COUNT_FIELD;
    }
}
