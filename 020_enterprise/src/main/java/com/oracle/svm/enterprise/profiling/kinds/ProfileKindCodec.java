/*
 * Contract each profile kind implements to read, merge, translate and size its records in a
 * CounterStore. The default total and scaleRecords treat the values as records of fieldCount()
 * longs whose last field is the count.
 */
package com.oracle.svm.enterprise.profiling.kinds;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.data.CounterStore;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.adapters.Converter;

import java.util.Map;

public interface ProfileKindCodec {
    long[] readRecords(CounterStore store, CodePosition2<?> codePosition, int fieldCount);

    void mergeRecords(CounterStore store, CodePosition2<?> codePosition, int fieldCount, long[] otherValues);

    <T, M> long[] translateRecords(long[] values, Converter<T, M> converter, Map<Integer, T> indexCardinalityMap);

    int recordLength(CodePosition2<?> codePosition);

    int fieldCount();

    default long total(long[] values) {
        if ((values.length % fieldCount()) != 0) {
            throw VMError.shouldNotReachHere("Record must contains " + fieldCount() + " fields.");
        }

        long total = 0;
        // Starts at the last field of the first record and steps one record at a time. With
        // fieldCount 3 it reads indices 2, 5, 8 and so on.
        for (int index = fieldCount() - 1; index < values.length; index += fieldCount()) {
            VMError.guarantee(values[index] >= 0, "Records must not contain the negative values!");
            total += values[index];
        }

        return total;
    }

    default void scaleRecords(CounterStore store, CodePosition2<?> codePosition, int fieldNr, double scaleRate) {
        long[] values = readRecords(store, codePosition, fieldNr);
        for (int index = fieldCount() - 1; index < values.length; index += fieldCount()) {
            // The cast truncates toward zero, so scaling 3 by 0.5 stores 1. The scaled array is
            // then written back through setCounts.
            values[index] = (long) (values[index] * scaleRate);
        }

        store.setCounts(fieldNr, values);
    }
}
