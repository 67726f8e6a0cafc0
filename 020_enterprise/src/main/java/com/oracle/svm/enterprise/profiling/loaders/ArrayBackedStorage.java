/*
 * Holds loaded counter values on the heap: reads and writes for counter ID 0 go to a map keyed by
 * monitor type, and every other ID indexes a long array. reserveUniqueCounterIDSlots hands out
 * consecutive ID ranges, which must be reserved before readLong or sideEffectFreeWriteLong touch
 * them. reset returns the storage to its freshly constructed state. Only 64-bit counters in a
 * single strip are supported, and the int accessors throw.
 */
package com.oracle.svm.enterprise.profiling.loaders;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the counter storage for profile loading. Counter ID 0 holds the total monitor counts,
 * which are kept in a map keyed by monitor type instead; all other counters are stored in a
 * growable array of longs.
 */
public final class ArrayBackedStorage extends InstrumentationData.Storage {
    public static final int INITIAL_DATA_SIZE = 1_000;
    private final Map<Integer, Long> monitorTypeProfiles = new HashMap<>();
    private long[] data = new long[INITIAL_DATA_SIZE];

    /**
     * Slot 0 is reserved, since counter ID 0 is handled by the monitor count map.
     */
    private int totalComponentCount = 1;
    
    public ArrayBackedStorage() {
    }
    
    /**
     * A monitor type that was never written reads as 0.
     */
    public long readTotalMonitorCount(int monitorTypeId) {
        return monitorTypeProfiles.getOrDefault(monitorTypeId, 0L);
    }
    
    @Override
    protected int readInt(long counterIdValue,
                          int index,
                          int byteOffset) {
        throw new IllegalStateException("Loaded profiles only deal with longs for now.");
    }
    
    public void sideEffectFreeWriteMonitorCount(int monitorTypeId,
                                                long counterValue) {
        monitorTypeProfiles.put(monitorTypeId, counterValue);
    }
    
    @Override
    protected long computeCountersMemorySize() {
        throw new UnsupportedOperationException("This operation is only needed during instrumentation.");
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
    
    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public long stripID() {
        return 0;
    }
    
    /**
     * Returns the first ID of a new contiguous range of componentCount slots. On fresh storage,
     * reserving 3 returns 1 and covers slots 1 to 3, and a following reservation of 2 returns 4.
     */
    @Override
    public int reserveUniqueCounterIDSlots(int componentCount) {
        int id = totalComponentCount;
        ensureSize(componentCount);
        
        return id;
    }
    
    /**
     * Grows the array to the larger of twice its length and the required size. With length 1000,
     * 999 slots in use and an extension of 5, the array becomes 2000 long; the used count then
     * grows by the extension.
     */
    private void ensureSize(int extensionSize) {
        int requiredSize = totalComponentCount + extensionSize;
        
        if (requiredSize > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, requiredSize));
        }
        totalComponentCount += extensionSize;
    }
    
    /**
     * For ID 0, the byte offset divided by the counter word's byte count selects the monitor type.
     * For any other ID, that word offset is added to the counter ID. The bound is the reserved
     * slot count rather than the array length, so reading a slot that was never reserved fails
     * even when the array is large enough.
     */
    @Override
    protected long readLong(long counterPtr,
                            int counterID,
                            int byteOffset) {
        if (counterID == 0) {
            int monitorTypeId = byteOffset / counterWordSize().byteCount();
            return readTotalMonitorCount(monitorTypeId);
        } else {
            int index = counterID + (byteOffset / counterWordSize().byteCount());
            if (index >= totalComponentCount) {
                throw new IndexOutOfBoundsException();
            }
            
            return data[index];
        }
    }
    
    @Override
    protected boolean casInt(long counterPtr,
                             int counterID,
                             int byteOffset,
                             int expected,
                             int newValue) {
        throw new IllegalStateException("Loaded profiles only deal with longs for now.");
    }
    
    @Override
    protected void sideEffectFreeWriteLong(long counterPtr,
                                           int counterID,
                                           int byteOffset,
                                           long counterValueMask) {
        /* NOTE: counter pointer is not used here. */
        assert byteOffset % counterWordSize().byteCount() == 0 : "Unaligned byte offset used in PGO";
        // Uses the same addressing as readLong: ID 0 stores into the monitor map, and other IDs
        // must fall inside the reserved range.
        if (counterID == 0) {
            int monitorTypeId = byteOffset / counterWordSize().byteCount();
            sideEffectFreeWriteMonitorCount(monitorTypeId, counterValueMask);
        } else {
            int index = counterID + (byteOffset / counterWordSize().byteCount());
            if (index >= totalComponentCount) {
                throw new IndexOutOfBoundsException();
            }
            data[index] = counterValueMask;
        }
    }
    
    @Override
    protected void sideEffectFreeWriteInt(long baseAddress,
                                          int counterID,
                                          int byteOffset,
                                          int value) {
        throw new IllegalStateException();
    }
    
    /**
     * Also drops all reservations, so IDs handed out before the reset are out of range afterwards
     * until they are reserved again.
     */
    @Override
    protected void reset() {
        data = new long[INITIAL_DATA_SIZE];
        monitorTypeProfiles.clear();
        totalComponentCount = 1;
    }
}
