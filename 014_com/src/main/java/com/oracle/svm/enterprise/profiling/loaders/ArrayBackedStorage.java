/*
 * Holds profile counters loaded back from a file as 64-bit values in a growable long array,
 * indexed by counter ID plus word offset, with counter ID 0 diverted to a map of monitor counts
 * keyed by type ID. The reserve methods hand out slots in ascending blocks and grow the array;
 * reads and writes then check indices against the reserved total. The strip ID is ignored
 * throughout, and the non-striped variants forward with strip 0. Int, short and compare-and-set
 * operations and the provisional reservation scheme are rejected with exceptions.
 */
package com.oracle.svm.enterprise.profiling.loaders;

import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A storage for loaded profiling data backed by a plain array. Only long counters are supported;
 * counter ID 0 is used for monitor profiles, which are kept per type ID.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public final class ArrayBackedStorage extends InstrumentationData.Storage {
    public static final int INITIAL_DATA_SIZE = 1000;

    /**
     * Monitor counts keyed by type ID, filled through counter ID 0 or
     * sideEffectFreeWriteMonitorCount; a type with no entry reads as 0.
     */
    private final Map<Integer, Long> monitorTypeProfiles = new HashMap<>();
    /**
     * Slot 0 is never handed out because counter ID 0 is routed to the monitor map, so numbering
     * of reserved slots begins at 1.
     */
    private long[] data = new long[INITIAL_DATA_SIZE];

    /**
     * Numbering of this storage starts from 1.
     */
    private int totalComponentCount = 1;

    public long readMonitorCount(int typeID) {
        return monitorTypeProfiles.getOrDefault(typeID, 0L);
    }

    @Override
    protected int readInt(long stripIdForTypeIds, int counterID, int byteOffset) {
        throw new IllegalStateException("Loaded profiles only deal with longs for now.");
    }

    @Override
    protected short readShort(long stripIdForTypeIds, int counterID, int byteOffset) {
        throw new IllegalStateException("Loaded profiles only deal with longs for now.");
    }

    public void sideEffectFreeWriteMonitorCount(int typeID, long value) {
        monitorTypeProfiles.put(typeID, value);
    }

    @Override
    protected long computeCountersMemorySize() {
        throw instrumentationOnlyOperation();
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public InstrumentationData.CounterWordSize counterWordSize() {
        return InstrumentationData.CounterWordSize.Bits64;
    }

    @Override
    protected int stripsPerCounter() {
        return 1;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public long stripID() {
        return 0;
    }

    @Override
    public int reserveStripedUniqueCounterIDSlots(int componentCount) {
        // Returns the first free slot and then advances the total, so consecutive reservations get
        // adjacent blocks: on a fresh storage, reserving 3 returns 1 and the next reservation
        // starts at 4.
        var id = totalComponentCount;
        ensureSize(componentCount);
        return id;
    }

    @Override
    public int reserveNonStripedUniqueCounterIDSlots(int componentCount) {
        return reserveStripedUniqueCounterIDSlots(componentCount);
    }

    private void ensureSize(int componentCount) {
        // Grows to at least double: with 1000 slots and a total of 999, reserving 5 needs 1004, so
        // the array becomes 2000 long; a request larger than double is sized exactly to the need.
        if (totalComponentCount + componentCount > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, totalComponentCount + componentCount));
        }
        totalComponentCount += componentCount;
    }

    @Override
    protected long readLong(long stripID, int counterID, int byteOffset) {
        // For monitors the byte offset carries the type ID in word units, so with 8-byte words an
        // offset of 24 reads the count for type 3.
        if (counterID == 0) {
            // monitor
            return readMonitorCount(byteOffset / counterWordSize().byteCount());
        }
        // Other counters address consecutive words after their first slot, so counter 5 at byte
        // offset 16 reads slot 7; slots past the reserved total are rejected even when the array
        // is already larger.
        var index = counterID + (byteOffset / counterWordSize().byteCount());
        if (index >= totalComponentCount) {
            throw new IndexOutOfBoundsException();
        }

        return data[index];
    }

    @Override
    protected boolean casInt(long stripID, int counterID, int byteOffset, int expectedValue, int newValue) {
        throw new IllegalStateException("Loaded profiles only deal with longs for now.");
    }

    @Override
    protected boolean sideEffectFreeCasLong(long stripID, int counterID, int byteOffset, long expectedValue, long newValue) {
        throw instrumentationOnlyOperation();
    }

    @Override
    protected void sideEffectFreeWriteLong(long stripID, int counterID, int byteOffset, long value) {
        // Integer division would silently drop an offset remainder, so the assertion catches
        // unaligned offsets when assertions are enabled.
        assert byteOffset % counterWordSize().byteCount() == 0 : "Unaligned byte offset used in PGO";

        if (counterID == 0) {
            // monitor
            sideEffectFreeWriteMonitorCount(byteOffset / counterWordSize().byteCount(), value);
            return;
        }

        var index = counterID + (byteOffset / counterWordSize().byteCount());
        if (index >= totalComponentCount) {
            throw new IndexOutOfBoundsException();
        }

        data[index] = value;
    }

    @Override
    protected void sideEffectFreeWriteInt(long stripID, int counterID, int byteOffset, int value) {
        throw instrumentationOnlyOperation();
    }

    @Override
    protected void sideEffectFreeWriteShort(long stripID, int counterID, int byteOffset, short value) {
        throw instrumentationOnlyOperation();
    }

    @Override
    protected void reset() {
        // Restores the state of a fresh instance, so slot numbering restarts at 1 and IDs from
        // earlier reservations no longer refer to stored values.
        data = new long[INITIAL_DATA_SIZE];
        monitorTypeProfiles.clear();
        totalComponentCount = 1;
    }

    @Override
    protected int readNonStripedInt(int counterID, int byteOffset) {
        return readInt(0, counterID, byteOffset);
    }

    @Override
    protected short readNonStripedShort(int counterID, int byteOffset) {
        return readShort(0, counterID, byteOffset);
    }

    @Override
    protected long readNonStripedLong(int counterID, int byteOffset) {
        return readLong(0, counterID, byteOffset);
    }

    @Override
    protected boolean casNonStripedInt(int counterID, int byteOffset, int expectedValue, int newValue) {
        return casInt(0, counterID, byteOffset, expectedValue, newValue);
    }

    @Override
    protected boolean sideEffectFreeCasNonStripedLong(int counterID, int byteOffset, long expectedValue, long newValue) {
        return sideEffectFreeCasLong(0, counterID, byteOffset, expectedValue, newValue);
    }

    @Override
    protected void sideEffectFreeWriteNonStripedLong(int counterID, int byteOffset, long value) {
        sideEffectFreeWriteLong(0, counterID, byteOffset, value);
    }

    @Override
    protected void sideEffectFreeWriteNonStripedInt(int counterID, int byteOffset, int value) {
        sideEffectFreeWriteInt(0, counterID, byteOffset, value);
    }

    @Override
    protected void sideEffectFreeWriteNonStripedShort(int counterID, int byteOffset, short value) {
        sideEffectFreeWriteShort(0, counterID, byteOffset, value);
    }

    @Override
    public int reserveNonStripedUniqueCounterIDSlotsProvisional() {
        throw instrumentationOnlyOperation();
    }

    @Override
    public int commitNonStripedUniqueCounterIDSlots(int reservationId, int componentCount) {
        throw instrumentationOnlyOperation();
    }

    /**
     * Throws the exception itself; callers write it inside a throw statement so their methods need
     * no return value.
     */
    private static UnsupportedOperationException instrumentationOnlyOperation() {
        throw new UnsupportedOperationException("This operation is only needed during instrumentation.");
    }
}
