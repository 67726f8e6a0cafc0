/*
 * Codec for conditional branch profiles, whose records are triples [key, value, count] laid out
 * back to back. readRecords takes one counter per branch key from the store. For a read-only store
 * it expands those counters into triples using the keys and second values of an ArrayCodePosition.
 * translateRecords checks the triple layout and drops entries with negative keys other than the
 * sentinel, and mergeRecords adds only the count fields. The static helpers group branches by
 * their value field to produce per-branch counts or smoothed probabilities.
 */
package com.oracle.svm.enterprise.profiling.kinds;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.data.CounterStore;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.ArrayCodePosition;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.adapters.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public final class ConditionalKind implements ProfileKindCodec {
    /**
     * Branch i's key, value and count sit at i * 3, i * 3 + 1 and i * 3 + 2.
     */
    public static final int FIELDS_PER_BRANCH = 3;
    public static final int KEY_FIELD_INDEX = 0;
    public static final int VALUE_FIELD_INDEX = 1;
    public static final int COUNT_FIELD_INDEX = 2;
    /**
     * Sentinel key for a branch without a counter. readRecords reports a zero count for it, and
     * normalizeBranches keeps it only when its count is zero.
     */
    public static final int INVALID_BRANCH = -5;

    @Platforms(Platform.HOSTED_ONLY.class)
    public ConditionalKind() {
    }

    public static boolean isValidBranch(long branchKey) {
        return branchKey != INVALID_BRANCH;
    }

    @Override
    public int recordLength(CodePosition2<?> codePosition) {
        // Only an ArrayCodePosition carries branch keys, giving one counter slot per key. Any
        // other position gets length 0.
        int fieldCount = 0;
        if (codePosition instanceof ArrayCodePosition) {
            ArrayCodePosition arrayCodePosition = (ArrayCodePosition) codePosition;
            fieldCount = arrayCodePosition.getFirstValues().length;
        }
        return fieldCount;
    }

    @Override
    public int fieldCount() {
        // [key: int, value: int, count: int]
        return FIELDS_PER_BRANCH;
    }

    @Override
    public long[] readRecords(CounterStore store, CodePosition2<?> codePosition, int fieldCount) {
        long[] counterData = store.getCounts(fieldCount, recordLength(codePosition));
        // A read-only store yields the expanded triple form, pairing each key with the matching
        // second value and its counter. A writable store returns the raw counters.
        if (store.isReadOnly()) {
            List<Long> records = new ArrayList<>();
            ArrayCodePosition position = (ArrayCodePosition) codePosition;
            int[] secondMap = position.getSecondValues();
            int[] firstMap = position.getFirstValues();
            for (int valueIndex = 0; valueIndex < firstMap.length; ++valueIndex) {
                long bc = firstMap[valueIndex];
                long bci = secondMap[valueIndex];
                // The counter is located through the key's first occurrence, so duplicate keys
                // read the same slot. Example: keys [4, 7, 4] read counters 0, 1 and 0.
                long flow = bc == INVALID_BRANCH ? 0 : counterData[indexOfKey(position, bc)];
                records.add(bc);
                records.add(bci);
                records.add(flow);
            }

            return records.stream().mapToLong(Long::longValue).toArray();
        }

        return counterData;
    }

    @Override
    public <T, M> long[] translateRecords(long[] values, Converter<T, M> converter, Map<Integer, T> indexCardinalityMap) {
        if ((values.length % FIELDS_PER_BRANCH) != 0) {
            throw VMError.shouldNotReachHere("Conditional record must contains 3 fields per branch.");
        }

        return normalizeBranches(values);
    }

    private static long[] normalizeBranches(long[] values) {
        List<Long> branchProfileList = new ArrayList<>();
        for (int branchIndex = 0; branchIndex < branchCount(values.length); ++branchIndex) {
            long key = values[branchIndex * FIELDS_PER_BRANCH + KEY_FIELD_INDEX];
            long value = values[branchIndex * FIELDS_PER_BRANCH + VALUE_FIELD_INDEX];
            long count = values[branchIndex * FIELDS_PER_BRANCH + COUNT_FIELD_INDEX];

            // Negative keys other than the sentinel are dropped together with their value and
            // count, and the remaining triples keep their order. Example: [-1, 0, 5, 2, 1, 7]
            // becomes [2, 1, 7].
            if (key < 0 && key != INVALID_BRANCH) {
                continue;
            }

            // Here a negative key can only be the sentinel, which must carry a zero count, so [-5,
            // 0, 3] fails.
            VMError.guarantee(key >= 0 || count == 0, "If the branch is invalid then the counter should be null.");
            branchProfileList.add(key);
            branchProfileList.add(value);
            branchProfileList.add(count);
        }

        return branchProfileList.stream().mapToLong(Long::longValue).toArray();
    }

    @Override
    public void mergeRecords(CounterStore store, CodePosition2<?> codePosition, int fieldBaseIndex, long[] otherValues) {
        long[] values = readRecords(store, codePosition, fieldBaseIndex);

        // With assertions off, a mismatch in branch count leaves the records unmerged instead of
        // failing.
        assert values.length == otherValues.length : "There are two profiles for the same conditional but with different number of branches.";
        if (values.length != otherValues.length) {
            return;
        }

        addCounts(values, otherValues);
    }

    private static void addCounts(long[] original, long[] other) {
        // Only the count field of each triple is summed, at indices 2, 5, 8 and so on. Keys and
        // values stay as read.
        for (int valueIndex = COUNT_FIELD_INDEX; valueIndex < other.length; valueIndex += FIELDS_PER_BRANCH) {
            original[valueIndex] += other[valueIndex];
        }
    }

    private static int indexOfKey(ArrayCodePosition position, long key) {
        int[] keys = position.getFirstValues();
        for (int valueIndex = 0; valueIndex < keys.length; ++valueIndex) {
            if (keys[valueIndex] == key) {
                return valueIndex;
            }
        }

        return -1;
    }

    private static int branchCount(int valuesCount) {
        return valuesCount / FIELDS_PER_BRANCH;
    }

    /**
     * Takes the key of each triple, narrowed to int; the result has one entry per branch.
     */
    public static int[] extractKeys(long[] values) {
        int[] map = new int[values.length / FIELDS_PER_BRANCH];
        for (int index = 0; index < values.length; index += FIELDS_PER_BRANCH) {
            map[index / FIELDS_PER_BRANCH] = (int) values[index];
        }

        return map;
    }

    /**
     * Takes the value field of each triple, narrowed to int, starting at offset 1.
     */
    public static int[] extractValues(long[] values) {
        int[] map = new int[values.length / FIELDS_PER_BRANCH];
        for (int index = VALUE_FIELD_INDEX; index < values.length; index += FIELDS_PER_BRANCH) {
            map[index / FIELDS_PER_BRANCH] = (int) values[index];
        }

        return map;
    }

    /**
     * Branches sharing a value field form a group. Each branch gets its group's summed count
     * divided by the group size and by the overall total. Example: triples (k0, 0, 6), (k1, 1, 2),
     * (k2, 1, 2) give group sums [6, 4], sizes [1, 2], total 10 and probabilities [0.6, 0.2, 0.2].
     * Value fields serve as array indices, and the arrays are sized by the largest one. A zero
     * total yields an empty result.
     */
    public static Optional<double[]> toProbabilities(long[] values) {
        int mapSize = 0;

        for (int index = 0; index < values.length; index += FIELDS_PER_BRANCH) {
            if (values[index + VALUE_FIELD_INDEX] > mapSize) {
                mapSize = (int) values[index + VALUE_FIELD_INDEX];
            }
        }

        long[] counts = new long[mapSize + 1];
        int[] counters = new int[mapSize + 1];

        for (int index = 0; index < values.length; index += FIELDS_PER_BRANCH) {
            counters[(int) values[index + VALUE_FIELD_INDEX]] += 1;
            counts[(int) values[index + VALUE_FIELD_INDEX]] += values[index + COUNT_FIELD_INDEX];
        }

        long total = Arrays.stream(counts).sum();
        if (total == 0) {
            return Optional.empty();
        }

        int length = branchCount(values.length);
        double[] map = new double[length];

        for (int index = 0; index < length; index++) {
            int secondOrd = (int) values[index * FIELDS_PER_BRANCH + 1];

            map[index] = (1.0 * counts[secondOrd]) / (counters[secondOrd] * total);
        }

        return Optional.of(smoothProbabilities(map));
    }

    /**
     * Each zero becomes the floor s, and every nonzero v becomes v - zeroCount * s * (v - s) / (1
     * - s * nonzeroCount). For input summing to 1, the nonzero entries then sum to 1 - zeroCount *
     * s, so the result still sums to 1. Example: [1, 0] becomes [1 - s, s]. Input with no zeros is
     * returned as is.
     */
    static double[] smoothProbabilities(double[] probabilities) {
        checkNormalized(probabilities);
        int zeroCount = (int) Arrays.stream(probabilities).filter(it -> it == 0).count();
        if (zeroCount == 0) {
            return probabilities;
        }

        double smtValue = 1.0000000000287557e-06;

        double smoothingMass = smtValue * zeroCount;
        double scale = 1 / (1 - smtValue * (probabilities.length - zeroCount));

        double[] smoothedProbabilities = Arrays.stream(probabilities).map(it -> smoothValue(it, smoothingMass, scale)).toArray();
        checkNormalized(smoothedProbabilities);

        return smoothedProbabilities;
    }

    private static double smoothValue(double value, double smoothingMass, double scale) {
        // Must equal the floor in smoothProbabilities, or the scale computed there no longer
        // restores a sum of 1.
        double smtValue = 1.0000000000287557e-06;
        return value == 0 ? smtValue : value - smoothingMass * (value - smtValue) * scale;
    }

    private static void checkNormalized(double[] probabilities) {
        // The sum check runs only when assertions are enabled.
        double probabilityValue = Arrays.stream(probabilities).sum();
        assert probabilityValue > 0.999 && probabilityValue < 1.001 : "Total probability sum is :" + probabilityValue;
    }

    /**
     * Uses the same grouping as toProbabilities, but each branch gets the unsplit sum of its value
     * group. The example given there yields [6, 4, 4]; a zero total yields empty.
     */
    public static Optional<long[]> toCounts(long[] values) {
        int mapSize = 0;
        for (int index = 0; index < values.length; index += ConditionalKind.FIELDS_PER_BRANCH) {
            if (values[index + ConditionalKind.VALUE_FIELD_INDEX] > mapSize) {
                mapSize = (int) values[index + ConditionalKind.VALUE_FIELD_INDEX];
            }
        }

        long[] counts = new long[mapSize + 1];
        for (int index = 0; index < values.length; index += ConditionalKind.FIELDS_PER_BRANCH) {
            counts[(int) values[index + ConditionalKind.VALUE_FIELD_INDEX]] += values[index + ConditionalKind.COUNT_FIELD_INDEX];
        }

        long total = Arrays.stream(counts).sum();
        if (total == 0) {
            return Optional.empty();
        }

        int length = values.length / ConditionalKind.FIELDS_PER_BRANCH;
        long[] map = new long[length];
        for (int index = 0; index < length; index++) {
            int secondOrd = (int) values[index * ConditionalKind.FIELDS_PER_BRANCH + ConditionalKind.VALUE_FIELD_INDEX];
            map[index] = counts[secondOrd];
        }

        return Optional.of(map);
    }
}
