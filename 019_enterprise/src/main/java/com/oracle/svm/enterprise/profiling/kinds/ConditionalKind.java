/*
 * Encodes branch profiles as triples of target, index and count. readRecords turns a read-only
 * store's per-target counters into such triples, using the targets and indices carried by an
 * IntArrayPositionKey; a writable store already holds triples. mapRecords validates and filters
 * records, and writeRecords merges counts into stored triples. The static helpers extract targets,
 * indices, per-index totals and smoothed probabilities from a triple array.
 */
package com.oracle.svm.enterprise.profiling.kinds;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.adapters.ProfileAdapter;
import com.oracle.svm.enterprise.profiling.data.CounterStore;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePositionKey;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.IntArrayPositionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Encoding for branch profiles.
 *
 * <p>
 * In the conditional encoding each record contains three fields: The first field encodes the branch
 * target; the second field the index the branch belongs to; the third field denotes the count for
 * which the branch was taken.
 *
 * <p>
 * A branch without a target is marked with {@link #NO_TARGET} and must have a count of zero.
 */
public final class ConditionalKind implements ProfileKind {
    public static final int RECORD_WIDTH = 3;
    /**
     * Marker for the target field; it stays distinct from the non-negative targets that
     * filterValid also keeps.
     */
    public static final int NO_TARGET = -5;
    /**
     * Offsets of the three fields within one triple; record k starts at position 3k.
     */
    public static final int TARGET_FIELD = 0;
    public static final int INDEX_FIELD = 1;
    public static final int COUNT_FIELD = 2;

    @Platforms(Platform.HOSTED_ONLY.class)
    public ConditionalKind() {
    }

    public static boolean hasTarget(long target) {
        return target != NO_TARGET;
    }

    @Override
    public int slotCount(CodePositionKey<?> codePosition) {
        // One slot per target in the key's primary ints; any other key type gets zero slots.
        int count = 0;
        if (codePosition instanceof IntArrayPositionKey intKey) {
            count = intKey.getPrimaryInts().length;
        }
        return count;
    }

    @Override
    public int recordWidth() {
        return 3;
    }

    @Override
    public long[] readRecords(CounterStore data, CodePositionKey<?> codePosition, int startSlot) {
        long[] counts = data.read(startSlot, slotCount(codePosition));
        // A read-only store yields one raw counter per target, in primary-int order, and those
        // counters are assembled into triples. A writable store returns the triples it holds,
        // which pass through unchanged.
        if (data.isReadOnly()) {
            List<Long> records = new ArrayList<>();
            IntArrayPositionKey key = (IntArrayPositionKey) codePosition;
            int[] indices = key.getSecondaryInts();
            int[] branches = key.getPrimaryInts();
            for (int i = 0; i < branches.length; i++) {
                long branch = branches[i];
                long index = indices[i];
                // NO_TARGET entries get a zero count and no counter lookup. Other targets are
                // found by their first position in the primary ints, so duplicate targets share
                // the first one's counter.
                long value = branch == NO_TARGET ? 0 : counts[indexOfTarget(key, branch)];
                records.add(branch);
                records.add(index);
                records.add(value);
            }
            return records.stream().mapToLong(l -> l).toArray();
        } else {
            return counts;
        }
    }

    @Override
    public <T, M> long[] mapRecords(long[] counts, ProfileAdapter<T, M> adapter, Map<Integer, T> branchTargets) {
        // The guarantee fails for any array whose length is not a multiple of three; for example,
        // length 7 aborts.
        VMError.guarantee(counts.length % RECORD_WIDTH == 0, "Conditional record must contains %s fields per branch.", RECORD_WIDTH);
        return filterValid(counts);
    }

    private static long[] filterValid(long[] counts) {
        List<Long> records = new ArrayList<>();
        for (int i = 0; i < recordCount(counts.length); i++) {
            long branch = counts[i * RECORD_WIDTH + TARGET_FIELD];
            long index = counts[i * RECORD_WIDTH + INDEX_FIELD];
            long value = counts[i * RECORD_WIDTH + COUNT_FIELD];
            // Keeps records whose target is non-negative or exactly NO_TARGET and drops other
            // negative targets; a kept NO_TARGET record must have a zero count.
            if (branch >= 0 || branch == NO_TARGET) {
                VMError.guarantee(branch >= 0 || value == 0, "If the branch is invalid then the counter should be null.");
                records.add(branch);
                records.add(index);
                records.add(value);
            }
        }
        return records.stream().mapToLong(l -> l).toArray();
    }

    @Override
    public void writeRecords(CounterStore data, CodePositionKey<?> codePosition, int startSlot, long[] records) {
        // A writable store hands back the array it holds, so the counts are added into the store.
        long[] existing = readRecords(data, codePosition, startSlot);
        assert existing.length == records.length : "There are two profiles for the same conditional but with different number of branches.";
        // Only count fields are summed, so the stored targets and indices stay as they are; with
        // assertions off, a length mismatch leaves the store untouched.
        if (existing.length == records.length) {
            addCounts(existing, records);
        }
    }

    private static void addCounts(long[] a, long[] b) {
        // Starting at COUNT_FIELD and stepping by RECORD_WIDTH visits positions 2, 5, 8, and so
        // on; array a is changed in place.
        for (int i = COUNT_FIELD; i < b.length; i += RECORD_WIDTH) {
            a[i] += b[i];
        }
    }

    /**
     * Linear search over the primary ints; returns -1 if the target is absent.
     */
    private static int indexOfTarget(IntArrayPositionKey key, long target) {
        int[] targets = key.getPrimaryInts();
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] == target) {
                return i;
            }
        }
        return -1;
    }

    private static int recordCount(int arrayLength) {
        return arrayLength / RECORD_WIDTH;
    }

    /**
     * Collects branch targets.
     */
    public static int[] targets(long[] records) {
        // Record k's target sits at position 3k; for example, a 9-long array gives 3 targets,
        // taken from positions 0, 3 and 6.
        int[] targets = new int[records.length / RECORD_WIDTH];
        for (int i = TARGET_FIELD; i < records.length; i += RECORD_WIDTH) {
            targets[i / RECORD_WIDTH] = (int) records[i];
        }
        return targets;
    }

    /**
     * Collects branch indices.
     */
    public static int[] indices(long[] records) {
        // Same stride as targets, but starting at INDEX_FIELD, so positions 1, 4 and 7 for a
        // 9-long array.
        int[] branches = new int[records.length / RECORD_WIDTH];
        for (int i = INDEX_FIELD; i < records.length; i += RECORD_WIDTH) {
            branches[i / RECORD_WIDTH] = (int) records[i];
        }
        return branches;
    }

    /**
     * Each branch is assigned a probability proportional to the frequency of the branch (counter) a
     * given index is taken divided by the number of branches for each index.
     */
    public static Optional<double[]> probabilities(long[] records) {
        // Find the largest index.
        int maxIndex = 0;
        // The per-index arrays are sized by the largest index seen, starting from 0, so indices
        // must be non-negative; empty input yields size-1 arrays and a zero total.
        for (int record = 0; record < records.length; record += RECORD_WIDTH) {
            if (records[record + INDEX_FIELD] > maxIndex) {
                maxIndex = (int) records[record + INDEX_FIELD];
            }
        }
        long[] sum = new long[maxIndex + 1];
        int[] counts = new int[maxIndex + 1];
        for (int i = 0; i < records.length; i += RECORD_WIDTH) {
            counts[(int) records[i + INDEX_FIELD]]++;
            sum[(int) records[i + INDEX_FIELD]] += records[i + COUNT_FIELD];
        }
        // If no branch was taken, there are no probabilities.
        long total = Arrays.stream(sum).sum();
        // Empty input or all-zero counts return empty instead of dividing by zero.
        if (total == 0) {
            return Optional.empty();
        }
        double[] probabilities = new double[recordCount(records.length)];
        for (int i = 0; i < probabilities.length; i++) {
            int index = (int) records[i * RECORD_WIDTH + INDEX_FIELD];
            // Each record gets its index's total divided by the number of records sharing that
            // index and by the grand total. For example, counts 3 and 1 on two records with index
            // 0, plus 4 on one record with index 1, give a total of 8. That yields 4/(2*8)=0.25
            // for each index-0 record and 4/(1*8)=0.5 for the index-1 record.
            probabilities[i] = 1.0 * sum[index] / (counts[index] * total);
        }
        return Optional.of(smooth(probabilities));
    }

    /**
     * Replaces each zero by the small constant c and shrinks non-zero values so the sum stays near
     * one. For example, [1.0, 0.0] gives missing 1, epsilon c and scale 1/(1-c), and the result is
     * [1-c, c].
     */
    static double[] smooth(double[] values) {
        checkSum(values);
        int missing = (int) Arrays.stream(values).filter(d -> d == 0.0d).count();
        if (missing == 0) {
            return values;
        }
        double epsilon = missing * 1.0000000000287557e-06;
        double scale = 1 / (1d - (values.length - missing) * 1.0000000000287557e-06);
        double[] smoothedValues = Arrays.stream(values).map(v -> smoothValue(v, epsilon, scale)).toArray();
        checkSum(smoothedValues);
        return smoothedValues;
    }

    private static double smoothValue(double value, double epsilon, double scale) {
        return value == 0.0d
                ? 1.0000000000287557e-06
                : value - (epsilon * (value - 1.0000000000287557e-06) * scale);
    }

    private static void checkSum(double[] smoothedValues) {
        double sum = Arrays.stream(smoothedValues).sum();
        // Checked only with assertions enabled; the tolerance absorbs floating-point rounding.
        assert sum > 0.999 && sum < 1.001 : "Total probability sum is :" + sum;
    }

    /**
     * Collects the number of times a given index was taken.
     */
    public static Optional<long[]> countsByIndex(long[] records) {
        // Find the largest index.
        int maxIndex = 0;
        for (int record = 0; record < records.length; record += RECORD_WIDTH) {
            if (records[record + INDEX_FIELD] > maxIndex) {
                maxIndex = (int) records[record + INDEX_FIELD];
            }
        }
        // Add branch execution counts per index.
        long[] sum = new long[maxIndex + 1];
        for (int i = 0; i < records.length; i += RECORD_WIDTH) {
            // Every record receives the summed count of all records with its index; with the
            // example from probabilities, the result is [4, 4, 4].
            sum[(int) records[i + INDEX_FIELD]] += records[i + COUNT_FIELD];
        }
        boolean allZero = Arrays.stream(sum).sum() == 0;
        if (allZero) {
            return Optional.empty();
        }
        // Collect per branch execution counts.
        long[] indexCounts = new long[records.length / RECORD_WIDTH];
        for (int i = 0; i < indexCounts.length; i++) {
            indexCounts[i] = sum[(int) records[i * RECORD_WIDTH + INDEX_FIELD]];
        }
        return Optional.of(indexCounts);
    }
}
