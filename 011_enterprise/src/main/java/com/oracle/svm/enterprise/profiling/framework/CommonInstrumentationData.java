/*
 * Extends the profiling storage base with the runtime routine and read helpers shared by the
 * common profile kinds: method entry counts, monitor counts, timestamps, receiver and instanceof
 * type profiles, and if/switch branch counters. Counters are kept in strips, and readers sum a
 * counter across all strips, while type ids and timestamps live only in strip 0. foreignCalls
 * registers profileReceiverType so instrumented code can call it. That routine writes the layout
 * the run-time readers of VirtualCallPayload decode: an area of MAX_PROFILE_TYPES int type ids
 * followed by one counter per slot. The payload classes name their profile through key() and
 * decide equality through sameAs.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.graal.nodes.enterprise.CodeInfoEncoding;
import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.enterprise.core.annotate.ExternallyManagedField;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest;

import java.util.Arrays;
import java.util.List;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;

import org.graalvm.word.LocationIdentity;

public abstract class CommonInstrumentationData extends InstrumentationData {
    //region virtual call profiling runtime calls

    /**
     * Calls into the runtime profiling routines for figuring out which types were encountered before if ones exist or saving
     * the new type for the instrumented virtual call.
     */
    public static final SnippetRuntime.SubstrateForeignCallDescriptor PROFILE_VIRTUAL_CALL_RECEIVER_TYPE = SnippetRuntime.findForeignCall(
                    CommonInstrumentationData.ProfilingRuntimeCalls.class, "profileReceiverType",
                    ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, new LocationIdentity[] {PROFILING_LOCATION});

    /**
     * Descriptors appended by foreignCalls; the receiver-type profiler is the only entry.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor[] FOREIGN_CALLS = {
                    CommonInstrumentationData.PROFILE_VIRTUAL_CALL_RECEIVER_TYPE,
    };
    //endregion virtual call profiling runtime calls

    //region monitor profiling constants

    public static final int COUNTER_ID_FOR_MONITOR_COUNTS = 0;
    //endregion monitor profiling constants

    /**
     * Strip for all the type ids.
     */
    private static final long STRIP_ID_FOR_TYPE_IDS = 0;

    /**
     * Monitor counts sit in counter 0 of the given strip, one counter word per counterId: with
     * Bits64, counterId 3 reads the long at byte offset 24, and with Bits32 it reads the int at
     * offset 12, widened to long.
     */
    public long readMonitorCount(long strip, int counterId) {
        CounterWordSize counterWordSize = storage.counterWordSize();
        int offset = storage.counterWordSize().byteCount() * counterId;
        return counterWordSize == CounterWordSize.Bits64 ? storage.readLong(strip, 0, offset) : storage.readInt(strip, 0, offset);
    }

    public long readTotalMonitorCount(int counterId) {
        long allCounts = 0;
        // Sums the monitor counter over every strip, so the total includes increments made through
        // any strip.
        for (int strip = 0; strip < storage.stripsPerCounter(); strip++) {
            allCounts += readMonitorCount(strip, counterId);
        }
        return allCounts;
    }

    public void updateTimestampValue(int counterId) {
        // The timestamp is a long at offset 0 of the counter in strip 0, the same place
        // TimestampPayload.readCallTimestamp reads.
        long currentValue = storage.readLong(STRIP_ID_FOR_TYPE_IDS, counterId, 0);
        // Only the first call records a time, and later calls leave a nonzero value alone; the CAS
        // expects 0, so when two calls race just one value is kept, and the CAS result is not
        // checked.
        if (currentValue == 0) {
            long readCPUTimeStamp = CodeInfoEncoding.readCPUTimeStamp();
            storage.sideEffectFreeCasLong(STRIP_ID_FOR_TYPE_IDS, counterId, 0, currentValue, readCPUTimeStamp);
        }
    }

    protected CommonInstrumentationData(InstrumentationData.Storage storage) {
        super(storage);
    }

    @Override
    public List<SnippetRuntime.SubstrateForeignCallDescriptor> foreignCalls() {
        // Adds this class's descriptors to the list returned by the superclass, so a subclass that
        // calls super keeps them.
        List<SnippetRuntime.SubstrateForeignCallDescriptor> descriptors = super.foreignCalls();
        descriptors.addAll(Arrays.asList(FOREIGN_CALLS));
        return descriptors;
    }

    public void sideEffectFreeWriteMonitorCount(long strip, int counterId, long value) {
        CounterWordSize counterWordSize = storage.counterWordSize();
        // Uses the same offset as readMonitorCount so that writes and reads meet; with Bits32 the
        // value is narrowed to int, dropping its upper 32 bits.
        int offset = storage.counterWordSize().byteCount() * counterId;
        if (counterWordSize == CounterWordSize.Bits64) {
            storage.sideEffectFreeWriteLong(strip, 0, offset, value);
        } else {
            storage.sideEffectFreeWriteInt(strip, 0, offset, (int) value);
        }
    }

    //region foreign calls
    public static class ProfilingRuntimeCalls {
        /**
         * A receiver profile keeps at most this many distinct types; once every slot holds another
         * type, a new type is not recorded.
         */
        public static final int MAX_PROFILE_TYPES = 8;
        /**
         * Returned by the payload type-id lookups for indices past a build-time type-id array.
         */
        public static final int NO_TYPE_ID = -1;

        /**
         * How many bytes a type ID occupies.
         */
        private static final int BYTES_PER_TYPE_ID = Integer.BYTES;

        /**
         * Computes how many counter words a virtual call profile occupies: room for
         * {@link #MAX_PROFILE_TYPES} type ids followed by {@link #MAX_PROFILE_TYPES} counters.
         *
         * @return How many array components per slot
         */
        public static int virtualCallComponentsPerCounter() {
            // A profile holds 8 int type ids (32 bytes) plus 8 counters. With Bits64 that is 32 +
            // 64 = 96 bytes, which is 12 longs (8 * 3 / 2); with Bits32 it is 32 + 32 = 64 bytes,
            // which is 16 ints (8 * 2).
            return Storage.singleton().counterWordSize() == CounterWordSize.Bits64 ? MAX_PROFILE_TYPES * 3 / 2 : MAX_PROFILE_TYPES * 2;
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false)
        @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned.")
        private static void profileReceiverType(Object receiver, long strip, int counterIndex) {
            // A null receiver has no type, so the call records nothing.
            if (receiver == null) {
                return;
            }

            int currentSlot = 0;
            int targetTypeID = DynamicHub.fromClass(receiver.getClass()).getTypeID();

            Storage storage = Storage.singleton();

            // Find a free slot or one with the same type id in it
            int currentTypeID = -1;
            // Scans the type-id area of strip 0 for this type or for the first 0 entry, which
            // marks an empty slot; slots are claimed only at the first 0, so they fill in order.
            while (currentSlot < MAX_PROFILE_TYPES) {
                currentTypeID = storage.readInt(STRIP_ID_FOR_TYPE_IDS, counterIndex, currentSlot * BYTES_PER_TYPE_ID);
                if (currentTypeID == targetTypeID || currentTypeID == 0) {
                    break;
                }
                currentSlot++;
            }

            // If no free slot was found we cannot track the type
            if (currentSlot >= MAX_PROFILE_TYPES) {
                return;
            }

            // Claim the free slot; give up if the slot was claimed concurrently
            if (currentTypeID == 0) {
                // Only the call whose CAS changes 0 to the type id owns the slot; a call whose CAS
                // fails returns without counting, even if the winning call stored the same type.
                boolean casSuccessful = storage.casInt(STRIP_ID_FOR_TYPE_IDS, counterIndex, currentSlot * BYTES_PER_TYPE_ID, 0, targetTypeID);
                if (!casSuccessful) {
                    return;
                }
            }

            // The counter for slot n starts after the 32-byte type-id area: with Bits64, slot 2 is
            // at 32 + 2 * 8 = 48, and with Bits32 it is at 32 + 2 * 4 = 40. Counters go into the
            // caller's strip, while type ids stay in strip 0.
            if (storage.counterWordSize() == CounterWordSize.Bits64) {
                // [ -- BYTES_PER_TYPE_ID*MAX_PROFILE_TYPES slots -- | <MAX_PROFILE_TYPES counters> ]
                int firstCounterIndex = BYTES_PER_TYPE_ID * MAX_PROFILE_TYPES;
                int targetCounterIndex = firstCounterIndex + currentSlot * storage.counterWordSize().byteCount();
                long readCount = storage.readLong(strip, counterIndex, targetCounterIndex);
                storage.sideEffectFreeWriteLong(strip, counterIndex, targetCounterIndex, readCount + 1);
            } else {
                // [ -- BYTES_PER_TYPE_ID*MAX_PROFILE_TYPES slots | <MAX_PROFILE_TYPES counters> -- ]
                int firstCounterIndex = BYTES_PER_TYPE_ID * MAX_PROFILE_TYPES;
                int targetCounterIndex = firstCounterIndex + currentSlot * storage.counterWordSize().byteCount();
                int readCount = storage.readInt(strip, counterIndex, targetCounterIndex);
                storage.sideEffectFreeWriteInt(strip, counterIndex, targetCounterIndex, readCount + 1);
            }
        }
    }
    //endregion foreign calls

    // /////////////////////////////////////////////////////////////////////////////
    // Shared Payload types
    // /////////////////////////////////////////////////////////////////////////////

    public static class MethodEntryPayload extends CallingContextForest.Payload {
        @Override
        public String key() {
            return CommonInstrumentationKind.MethodEntry.toString();
        }

        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            return other instanceof CommonInstrumentationData.MethodEntryPayload;
        }

        /**
         * Sums the count at offset 0 of this payload's counter across all strips; Bits32 values
         * are read as unsigned, so a stored 0xFFFFFFFF adds 4294967295 rather than -1.
         */
        public long readTotalCounterValue(Storage storage) {
            long allCounterValues = 0;
            for (int i = 0; i < storage.stripsPerCounter(); i++) {
                int id = value();
                if (storage.counterWordSize() == CounterWordSize.Bits64) {
                    allCounterValues += storage.readLong(i, id, 0);
                } else {
                    allCounterValues += storage.readInt(i, id, 0) & 0xFFFF_FFFFL;
                }
            }
            return allCounterValues;
        }
    }

    /**
     * Data for the timestamp profiles.
     * The key is always "timestamp".
     */
    public static class TimestampPayload extends CallingContextForest.Payload {
        /**
         * Timestamps use only strip 0, which matches where updateTimestampValue writes.
         */
        public static final long STRIP_ID = 0;

        @Override
        public String key() {
            return "timestamp";
        }

        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            return other instanceof CommonInstrumentationData.TimestampPayload;
        }

        /**
         * Reads the value of the timestamp with the given id from memory.
         */
        public long readCallTimestamp(Storage storage) {
            // Timestamps are stored as longs, so a 32-bit counter layout cannot hold them and is
            // rejected.
            if (storage.counterWordSize() == CounterWordSize.Bits32) {
                throw new IllegalStateException("Timestamp profiles only deal with longs for now.");
            }
            return storage.readLong(STRIP_ID, value(), 0);
        }
    }

    /**
     * Data for the virtual call type profiles.
     * The key is always the name of {@link CommonInstrumentationKind#VirtualCall}.
     */
    public static class VirtualCallPayload extends CallingContextForest.Payload {

        /**
         * Null means the types are found at run time and stored in the counter's type-id area. A
         * non-null array lists build-time types, and the counters then start at offset 0, one per
         * array index.
         */
        private final int[] typeIDs;

        public VirtualCallPayload(int[] givenTypeIDs) {
            typeIDs = givenTypeIDs;
        }

        public int length() {
            if (typeIDs == null) {
                // Run-time profiles always reserve MAX_PROFILE_TYPES slots, so the length is 8
                // even when fewer types were seen; unused slots read as type id 0.
                return ProfilingRuntimeCalls.MAX_PROFILE_TYPES;
            } else {
                return typeIDs.length;
            }
        }

        public boolean isNoTypeID(int typeID) {
            return typeID == ProfilingRuntimeCalls.NO_TYPE_ID;
        }

        public int typeID(Storage storage, int index) {
            if (typeIDs == null) {
                return typeIDFromRunTimeTypeIDs(storage, index);
            } else {
                return typeIDFromBuildTimeTypeIDs(index);
            }
        }

        @Override
        public String toString() {
            return "VirtualCallPayload{" +
                            "typeIDs=" + Arrays.toString(typeIDs) +
                            '}';
        }

        private int typeIDFromRunTimeTypeIDs(Storage storage, int index) {
            int id = value();
            CounterWordSize counterWordSize = storage.counterWordSize();
            // Type ids are 4-byte ints at index * 4 in strip 0 under either word size: Bits64
            // computes index * 8 / 2 and Bits32 computes index * 4, so index 3 reads offset 12.
            return storage.readInt(0, id, counterWordSize == CounterWordSize.Bits64 ? index * counterWordSize.byteCount() / 2 : index * counterWordSize.byteCount());
        }

        private int typeIDFromBuildTimeTypeIDs(int index) {
            // Indices past the build-time array answer NO_TYPE_ID, which isNoTypeID detects.
            if (index < typeIDs.length) {
                return typeIDs[index];
            } else {
                return ProfilingRuntimeCalls.NO_TYPE_ID;
            }
        }

        public long readTotalCounterValue(Storage storage, int index) {
            if (typeIDs == null) {
                return counterValueFromRunTimeTypeIDs(storage, index);
            } else {
                return counterValueFromBuildTimeTypeIDs(storage, index);
            }
        }

        private long counterValueFromBuildTimeTypeIDs(Storage storage, int index) {
            long allCounterValues = 0;
            for (int i = 0; i < storage.stripsPerCounter(); i++) {
                CounterWordSize counterWordSize = storage.counterWordSize();
                // Build-time profiles have no type-id area, so counter index i sits at i times the
                // word size; with Bits64, index 2 is at offset 16.
                int offset = index * counterWordSize.byteCount();
                if (counterWordSize == CounterWordSize.Bits64) {
                    allCounterValues += storage.readLong(i, value(), offset);
                } else {
                    allCounterValues += storage.readInt(i, value(), offset);
                }
            }
            return allCounterValues;
        }

        private long counterValueFromRunTimeTypeIDs(Storage storage, int index) {
            long allCounterValues = 0;
            for (int i = 0; i < storage.stripsPerCounter(); i++) {
                CounterWordSize counterWordSize = storage.counterWordSize();
                // These offsets match the writes in profileReceiverType: skip the 32-byte type-id
                // area, then one counter word per slot, summed over all strips.
                if (counterWordSize == CounterWordSize.Bits64) {
                    // [ -- BYTES_PER_TYPE_ID*MAX_PROFILE_TYPES slots -- | <MAX_PROFILE_TYPES counters> ]
                    int firstCounterIndex = ProfilingRuntimeCalls.BYTES_PER_TYPE_ID * ProfilingRuntimeCalls.MAX_PROFILE_TYPES;
                    int offset = firstCounterIndex + index * counterWordSize.byteCount();
                    allCounterValues += storage.readLong(i, value(), offset);
                } else {
                    // [ -- BYTES_PER_TYPE_ID*MAX_PROFILE_TYPES slots | <MAX_PROFILE_TYPES counters> -- ]
                    int firstCounterIndex = ProfilingRuntimeCalls.BYTES_PER_TYPE_ID * ProfilingRuntimeCalls.MAX_PROFILE_TYPES;
                    int offset = firstCounterIndex + index * counterWordSize.byteCount();
                    allCounterValues += storage.readInt(i, value(), offset);
                }
            }
            return allCounterValues;
        }

        @Override
        public String key() {
            return CommonInstrumentationKind.VirtualCall.toString();
        }

        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            // Two payloads match only if their type-id arrays are equal element by element; two
            // run-time payloads, whose arrays are both null, are equal.
            if (other instanceof VirtualCallPayload otherVirtualCall) {
                return Arrays.equals(typeIDs, otherVirtualCall.typeIDs);
            }
            return false;
        }
    }

    /**
     * Uses the same storage layout and lookup rules as VirtualCallPayload but has its own key, and
     * sameAs never treats an instance of one class as equal to the other.
     */
    public static class InstanceOfPayload extends CallingContextForest.Payload {

        private final int[] typeIDs;

        public InstanceOfPayload(int[] ids) {
            typeIDs = ids;
        }

        public int length() {
            if (typeIDs == null) {
                return ProfilingRuntimeCalls.MAX_PROFILE_TYPES;
            } else {
                return typeIDs.length;
            }
        }

        public boolean isNoTypeID(int typeID) {
            return typeID == ProfilingRuntimeCalls.NO_TYPE_ID;
        }

        public int typeID(Storage storage, int index) {
            if (typeIDs == null) {
                return typeIDFromRunTimeTypeIDs(storage, index);
            } else {
                return typeIDFromBuildTimeTypeIDs(index);
            }
        }

        @Override
        public String toString() {
            return "InstanceOfPayload{" +
                            "typeIDs=" + Arrays.toString(typeIDs) +
                            '}';
        }

        private int typeIDFromRunTimeTypeIDs(Storage storage, int index) {
            int id = value();
            CounterWordSize counterWordSize = storage.counterWordSize();
            return storage.readInt(0, id, counterWordSize == CounterWordSize.Bits64 ? index * counterWordSize.byteCount() / 2 : index * counterWordSize.byteCount());
        }

        private int typeIDFromBuildTimeTypeIDs(int index) {
            if (index < typeIDs.length) {
                return typeIDs[index];
            } else {
                return ProfilingRuntimeCalls.NO_TYPE_ID;
            }
        }

        public long readTotalCounterValue(Storage storage, int index) {
            if (typeIDs == null) {
                return counterValueFromRunTimeTypeIDs(storage, index);
            } else {
                return counterValueFromBuildTimeTypeIDs(storage, index);
            }
        }

        private long counterValueFromBuildTimeTypeIDs(Storage storage, int index) {
            long allCounterValues = 0;
            for (int i = 0; i < storage.stripsPerCounter(); i++) {
                CounterWordSize counterWordSize = storage.counterWordSize();
                int offset = index * counterWordSize.byteCount();
                if (counterWordSize == CounterWordSize.Bits64) {
                    allCounterValues += storage.readLong(i, value(), offset);
                } else {
                    allCounterValues += storage.readInt(i, value(), offset);
                }
            }
            return allCounterValues;
        }

        /**
         * Reads the same layout as the run-time virtual-call profile: the 32-byte type-id area,
         * then one counter per slot in each strip.
         */
        private long counterValueFromRunTimeTypeIDs(Storage storage, int index) {
            long allCounterValues = 0;
            for (int i = 0; i < storage.stripsPerCounter(); i++) {
                CounterWordSize counterWordSize = storage.counterWordSize();
                if (counterWordSize == CounterWordSize.Bits64) {
                    // [ -- BYTES_PER_TYPE_ID*MAX_PROFILE_TYPES slots -- | <MAX_PROFILE_TYPES counters> ]
                    int firstCounterIndex = ProfilingRuntimeCalls.BYTES_PER_TYPE_ID * ProfilingRuntimeCalls.MAX_PROFILE_TYPES;
                    int offset = firstCounterIndex + index * counterWordSize.byteCount();
                    allCounterValues += storage.readLong(i, value(), offset);
                } else {
                    // [ -- BYTES_PER_TYPE_ID*MAX_PROFILE_TYPES slots | <MAX_PROFILE_TYPES counters> -- ]
                    int firstCounterIndex = ProfilingRuntimeCalls.BYTES_PER_TYPE_ID * ProfilingRuntimeCalls.MAX_PROFILE_TYPES;
                    int offset = firstCounterIndex + index * counterWordSize.byteCount();
                    allCounterValues += storage.readInt(i, value(), offset);
                }
            }
            return allCounterValues;
        }

        @Override
        public String key() {
            return "instanceof";
        }

        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            // Equality rests on the type-id arrays alone; two null arrays compare equal.
            if (other instanceof InstanceOfPayload otherInstanceOf) {
                return Arrays.equals(typeIDs, otherInstanceOf.typeIDs);
            }
            return false;
        }
    }

    /**
     * Data for the conditional split profiles.
     * The key is always the name of {@link CommonInstrumentationKind#Conditional}.
     */
    public abstract static class ConditionalPayload extends CallingContextForest.Payload {
        public static final int RECORD_MULTIPLIER = 3;

        public abstract int length();

        public abstract int bciAt(int index);

        public abstract int successorAt(int index);

        @Override
        public String key() {
            return CommonInstrumentationKind.Conditional.toString();
        }

        /**
         * Branch counters are one word per successor index at index times the word size, summed
         * over every strip; Bits32 values are sign-extended into the long sum.
         */
        public final long readTotalCounterValue(Storage storage, int index) {
            long allCounterValues = 0;
            for (int i = 0; i < storage.stripsPerCounter(); i++) {
                int id = value();
                int offset = index * storage.counterWordSize().byteCount();
                if (storage.counterWordSize() == CounterWordSize.Bits64) {
                    allCounterValues += storage.readLong(i, id, offset);
                } else {
                    allCounterValues += storage.readInt(i, id, offset);
                }
            }
            return allCounterValues;
        }
    }

    public static final class IfPayload extends ConditionalPayload {
        @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private final int trueBci;
        @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private final int falseBci;

        public IfPayload(int[] bcis) {
            // bcis[0] is the true successor and bcis[1] the false one, and successorAt maps
            // indices 0 and 1 to themselves.
            assert bcis.length == 2 : "If node must have only two successors";
            trueBci = bcis[0];
            falseBci = bcis[1];
        }

        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            if (other instanceof IfPayload) {
                IfPayload otherIfPayload = (IfPayload) other;
                return trueBci == otherIfPayload.trueBci && falseBci == otherIfPayload.falseBci;
            }
            return false;
        }

        @Override
        public int length() {
            return 2;
        }

        @Override
        public String toString() {
            return "IfPayload{" +
                            "trueBci=" + trueBci +
                            ", falseBci=" + falseBci +
                            '}';
        }

        @Override
        public int bciAt(int i) {
            assert i < length();
            if (i == 0) {
                return trueBci;
            }

            if (i == 1) {
                return falseBci;
            }

            // Negative indices reach this throw; an index of 2 or more fails the assertion first
            // when assertions are enabled, and otherwise also throws here.
            throw new IllegalArgumentException();
        }

        @Override
        public int successorAt(int i) {
            assert i < length();
            return i;
        }
    }

    public static final class SwitchPayload extends ConditionalPayload {
        /**
         * This is an array consisting out of two parts. The first part (0..length()) consists out
         * of the bcis and the second part (length()..) out of the corresponding successors.
         */
        private final int[] successorBCIsAndKeySuccessors;

        public SwitchPayload(int[] successorBcis, int[] keySuccessors) {
            assert successorBcis.length == keySuccessors.length : "Both arrays must correspond to number of successors.";

            // Use only one array to hold the successor bcis and successor keys
            successorBCIsAndKeySuccessors = new int[successorBcis.length + keySuccessors.length];
            // For example, bcis {10, 20, 30} and key successors {0, 0, 1} give {10, 20, 30, 0, 0,
            // 1}; length() is 3, bciAt(2) is 30, and successorAt(2) reads element 5, which is 1.
            System.arraycopy(successorBcis, 0, successorBCIsAndKeySuccessors, 0, successorBcis.length);
            System.arraycopy(keySuccessors, 0, successorBCIsAndKeySuccessors, successorBcis.length, keySuccessors.length);
        }

        @Override
        public int length() {
            // Halving works because the constructor's assertion keeps both halves the same size.
            return successorBCIsAndKeySuccessors.length / 2;
        }

        @Override
        public int bciAt(int i) {
            assert i < length();
            return successorBCIsAndKeySuccessors[i];
        }

        @Override
        public int successorAt(int i) {
            assert i < length();
            return successorBCIsAndKeySuccessors[length() + i];
        }

        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            if (other instanceof SwitchPayload) {
                SwitchPayload otherSwitchPayload = (SwitchPayload) other;
                // Compares bcis and successors together, so two switches with the same bcis but a
                // different key-to-successor mapping differ.
                return Arrays.equals(successorBCIsAndKeySuccessors, otherSwitchPayload.successorBCIsAndKeySuccessors);
            }
            return false;
        }
    }
}
