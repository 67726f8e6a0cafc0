/*
 * Defines the profiling data shared by the method entry, conditional, virtual call, instanceof and
 * timestamp profiles, laid out as counters in a shared Storage. Instance methods read and write
 * non-striped words such as per-type monitor counts and first-hit timestamps.
 * ProfilingRuntimeCalls.profileReceiverType is the runtime entry behind the foreign call
 * descriptor: it claims receiver type slots in strip 0 and bumps per-type call counts in the
 * caller's strip. Each payload class names one counter through value() and decodes that counter's
 * layout, summing each word over all strips to get totals, so writer and readers must agree on the
 * byte offsets used here.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.graal.nodes.enterprise.TimeStampNode;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest;
import com.oracle.svm.guest.staging.core.heap.UnknownPrimitiveField;
import com.oracle.svm.guest.staging.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.shared.BuildPhaseProvider;
import com.oracle.svm.shared.ReflectivelyAccessed;
import com.oracle.svm.shared.Uninterruptible;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * Instrumentation data shared by the common instrumentation profiles (method entry, conditional,
 * virtual call, instanceof and timestamp profiles).
 */
public abstract class CommonInstrumentationData extends InstrumentationData {
    /**
     * The descriptor is looked up by method name, so the string must match profileReceiverType in
     * ProfilingRuntimeCalls. It is declared to have side effects and to touch PROFILING_LOCATION.
     */
    public static final SnippetRuntime.SubstrateForeignCallDescriptor PROFILE_VIRTUAL_CALL_RECEIVER_TYPE = SnippetRuntime.findForeignCall(ProfilingRuntimeCalls.class, "profileReceiverType",
                    ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, new LocationIdentity[]{PROFILING_LOCATION});
    /**
     * Appended to the superclass's list by foreignCalls().
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor[] FOREIGN_CALLS = new SnippetRuntime.SubstrateForeignCallDescriptor[]{PROFILE_VIRTUAL_CALL_RECEIVER_TYPE};

    /*
     * Counter ID 0 is reserved for the monitor counts of every type id.
     */
    public static final int COUNTER_ID_FOR_MONITOR_COUNTS = 0;
    /*
     * Type IDs recorded by the receiver type profiles are always stored in strip 0.
     */
    private static final long STRIP_ID_FOR_TYPE_IDS = 0;

    /**
     * Only present at image build time; hands each payload class to the caller's consumer, which
     * decides what registering a class means.
     */
    @Platforms({Platform.HOSTED_ONLY.class})
    public static void registerTypes(Consumer<Class<?>> register) {
        register.accept(MethodEntryPayload.class);
        register.accept(IfPayload.class);
        register.accept(SwitchPayload.class);
        register.accept(VirtualCallPayload.class);
        register.accept(InstanceOfPayload.class);
        register.accept(TimestampPayload.class);
    }

    /**
     * The storage passed here is the inherited field that every instance method below reads and
     * writes.
     */
    protected CommonInstrumentationData(Storage storage) {
        super(storage);
    }

    /**
     * addAll mutates the list returned by super.foreignCalls(), so that list must be modifiable or
     * this throws UnsupportedOperationException.
     */
    @Override
    public List<SnippetRuntime.SubstrateForeignCallDescriptor> foreignCalls() {
        List<SnippetRuntime.SubstrateForeignCallDescriptor> foreignCallsList = super.foreignCalls();
        foreignCallsList.addAll(Arrays.asList(FOREIGN_CALLS));
        return foreignCallsList;
    }

    /**
     * Returns the monitor count of a type.
     *
     * @param typeID ID of the type whose monitor count will be read.
     * @return Monitor count of the type.
     */
    public long readMonitorCount(int typeID) {
        // Monitor counts live in counter 0 as one non-striped word per type ID, so the offset is
        // word size times type ID: type 5 sits at byte 40 with 64 bit words and byte 20 with 32
        // bit words.
        CounterWordSize counterWordSize = storage.counterWordSize();
        int byteOffset = counterWordSize.byteCount() * typeID;

        // The word size chosen here must match the one sideEffectFreeWriteMonitorCount uses, or
        // the offsets disagree.
        return counterWordSize == CounterWordSize.Bits64 ? storage.readNonStripedLong(COUNTER_ID_FOR_MONITOR_COUNTS, byteOffset) : storage.readNonStripedInt(COUNTER_ID_FOR_MONITOR_COUNTS, byteOffset);
    }

    /**
     * Records timestamp value if there's no value already recorded.
     *
     * This method is specifically used for timestamp profiles, which keep their value in
     * non-striped data.
     */
    public void updateTimestampValue(int counterID) {
        // A stored zero means no timestamp has been recorded yet for this counter.
        long expected = storage.readNonStripedLong(counterID, 0);

        // The compare-and-swap expects zero, so if another thread stored a timestamp between the
        // read and the CAS, that earlier value is kept and this one is dropped; the CAS result is
        // not checked.
        if (expected == 0) {
            // Reads the CPU time stamp counter; only the first call that finds zero gets its stamp
            // stored.
            long timestamp = TimeStampNode.readCPUTimeStamp();
            storage.sideEffectFreeCasNonStripedLong(counterID, 0, expected, timestamp);
        }
    }

    /**
     * Writes the monitor count to instrumentation data.
     *
     * @param typeID ID of the type whose monitor count will be written.
     * @param value Monitor count of the type.
     */
    public void sideEffectFreeWriteMonitorCount(int typeID, long value) {
        CounterWordSize counterWordSize = storage.counterWordSize();
        // Same one-word-per-type layout in counter 0 as readMonitorCount, so the two stay in step.
        int byteOffset = counterWordSize.byteCount() * typeID;

        if (counterWordSize == CounterWordSize.Bits64) {
            storage.sideEffectFreeWriteNonStripedLong(COUNTER_ID_FOR_MONITOR_COUNTS, byteOffset, value);
        } else {
            // The cast keeps only the low 32 bits of the count.
            storage.sideEffectFreeWriteNonStripedInt(COUNTER_ID_FOR_MONITOR_COUNTS, byteOffset, (int) value);
        }
    }

    /**
     * Static runtime side of the virtual call profile plus the layout constants that the payload
     * readers share.
     */
    public static class ProfilingRuntimeCalls {
        /*
         * The maximum number of receiver types profiled per call site.
         */
        public static final int MAX_PROFILE_TYPES = 8;

        /*
         * Marks a missing type ID.
         */
        public static final int NO_TYPE_ID = -1;
        /**
         * Method IDs reuse the -1 sentinel of type IDs.
         */
        public static final int NO_METHOD_ID = NO_TYPE_ID;

        /*
         * 4 bytes per type id
         */
        private static final int BYTES_PER_TYPE_ID = 4;

        /**
         * Counts the words in one virtual call counter. With 64 bit words the eight 4 byte type
         * IDs fill 8 / 2 = 4 words, plus 8 count words, giving 12 words or 96 bytes. With 32 bit
         * words each type ID takes a full word, giving 8 + 8 = 16 words or 64 bytes.
         */
        public static int virtualCallComponentsPerCounter() {
            if (InstrumentationData.Storage.singleton().counterWordSize() == CounterWordSize.Bits64) {
                /*
                 * The eight 4 byte type identifiers are packed into four 64 bit words, followed by
                 * one count word per type.
                 */
                return MAX_PROFILE_TYPES / 2 + MAX_PROFILE_TYPES;
            }
            // 32 bit layout: words 0 to 7 hold type IDs and words 8 to 15 hold their counts.
            return MAX_PROFILE_TYPES * 2;
        }

        /** Record receiver type ID and the per type ID call count. */
        @SuppressWarnings("unused")
        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned.")
        private static void profileReceiverType(Object receiver, long stripID, int counterID) {
            // A null receiver has no type, so the call is not counted.
            if (receiver == null) {
                return;
            }

            int successorIndex = 0;
            // The receiver's dynamic hub supplies the type ID that is stored in the slots.
            int typeID = DynamicHub.fromClass(receiver.getClass()).getTypeID();

            // Being static and reached as a foreign call, the method has no instance, so it uses
            // the storage singleton.
            Storage storage = Storage.singleton();

            // Slots are scanned in order and the scan ends at the first match or first empty slot.
            // Type IDs sit in strip 0 so all strips share one slot order, while counts go to the
            // caller's stripID.
            for (; successorIndex < MAX_PROFILE_TYPES; successorIndex++) {
                // Type IDs are 4 bytes apart whatever the word size, so slot 3 is read at byte 12.
                int profileTypeID = storage.readInt(STRIP_ID_FOR_TYPE_IDS, counterID, successorIndex * BYTES_PER_TYPE_ID);

                if (profileTypeID == typeID) {
                    /*
                     * We recorded this type already as one of the first MAX_PROFILE_TYPES types. We
                     * just increment its call count.
                     */
                    if (storage.counterWordSize() == CounterWordSize.Bits64) {
                        /*
                         * The first four 64 bit slots hold the packed type IDs, the call counts
                         * are in slots 4 to 11.
                         */
                        int byteOffset = (4 + successorIndex) * storage.counterWordSize().byteCount();

                        // Example: slot 2 with 64 bit words has its count at (4 + 2) * 8 = 48. The
                        // count is read and then written back plus one as two separate steps.
                        long callCount = storage.readLong(stripID, counterID, byteOffset);
                        storage.sideEffectFreeWriteLong(stripID, counterID, byteOffset, callCount + 1);
                    } else {
                        /*
                         * The first eight 32 bit slots hold the type IDs, the call counts are in
                         * slots 8 to 15.
                         */
                        int byteOffset = (MAX_PROFILE_TYPES + successorIndex) * storage.counterWordSize().byteCount();

                        // Example: slot 2 with 32 bit words has its count at (8 + 2) * 4 = 40.
                        int callCount = storage.readInt(stripID, counterID, byteOffset);
                        storage.sideEffectFreeWriteInt(stripID, counterID, byteOffset, callCount + 1);
                    }
                    /* We recorded everything we needed for this call. */
                    return;
                }

                // Zero marks an empty slot. Since slots fill front to back, the first empty slot
                // ends the scan whether or not the CAS below succeeds.
                if (profileTypeID == 0) {
                    /*
                     * This slot seems to be unoccupied so we try to occupy it for this receiver
                     * type.
                     */
                    if (storage.casInt(STRIP_ID_FOR_TYPE_IDS, counterID, successorIndex * BYTES_PER_TYPE_ID, 0, typeID)) {
                        // After claiming the slot, this first call of the type is counted in the
                        // same count word that later calls for this type will find through the
                        // match branch.
                        if (storage.counterWordSize() == CounterWordSize.Bits64) {
                            int byteOffset = (4 + successorIndex) * storage.counterWordSize().byteCount();

                            long callCount = storage.readLong(stripID, counterID, byteOffset);
                            storage.sideEffectFreeWriteLong(stripID, counterID, byteOffset, callCount + 1);
                        } else {
                            int byteOffset = (MAX_PROFILE_TYPES + successorIndex) * storage.counterWordSize().byteCount();

                            int callCount = storage.readInt(stripID, counterID, byteOffset);
                            storage.sideEffectFreeWriteInt(stripID, counterID, byteOffset, callCount + 1);
                        }
                    }
                    /*
                     * If the CAS failed, another thread claimed this slot first and this call is
                     * not counted.
                     */
                    return;
                }
            }

            /*
             * All profile slots are occupied by other types, so this call is not recorded.
             */
        }
    }

    /**
     * Holds no state of its own beyond the counter ID, so any two method entry payloads compare as
     * the same.
     */
    public static class MethodEntryPayload extends CallingContextForest.Payload {
        @Override
        public String key() {
            return CommonInstrumentationKind.MethodEntry.toString();
        }

        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            return other instanceof MethodEntryPayload;
        }

        /**
         * Sums the method entry counter over all strips.
         */
        public long readTotalCounterValue(Storage instrumentationData) {
            long sum = 0;
            // Each strip holds its own copy of the counter at offset 0, and the total is the sum
            // of all copies.
            for (int stripID = 0; stripID < instrumentationData.stripsPerCounter(); stripID++) {
                int counterID = value();
                if (instrumentationData.counterWordSize() == CounterWordSize.Bits64) {
                    sum += instrumentationData.readLong(stripID, counterID, 0);
                } else {
                    int rawCounterValue = instrumentationData.readInt(stripID, counterID, 0);
                    // The mask widens the 32 bit count as unsigned, so a raw value of -1 adds
                    // 4294967295 instead of subtracting one.
                    sum += rawCounterValue & 0xFFFFFFFFL;
                }
            }
            return sum;
        }
    }

    /**
     * Reads the first-hit timestamp written by updateTimestampValue; all timestamp payloads
     * compare as the same.
     */
    public static class TimestampPayload extends CallingContextForest.Payload {
        @Override
        public String key() {
            return "timestamp";
        }

        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            return other instanceof TimestampPayload;
        }

        /**
         * Timestamp is stored and read as a long value. 32 bit storage currently doesn't support
         * this case.
         */
        public long readCallTimestamp(InstrumentationData.Storage instrumentationData) {
            // Timestamps need a full long, so 32 bit storage is rejected with an exception.
            if (instrumentationData.counterWordSize() == CounterWordSize.Bits32) {
                throw new IllegalStateException("Timestamp profiles only deal with longs for now.");
            }

            int counterID = value();
            // Same non-striped word at offset 0 that updateTimestampValue fills; zero means the
            // method was never reached.
            return instrumentationData.readNonStripedLong(counterID, 0);
        }
    }

    /**
     * Works in two modes: with build-time type IDs each counter word is a count for one listed
     * type, and with a null array the counter uses the run-time slot layout written by
     * profileReceiverType.
     */
    public static class VirtualCallPayload extends CallingContextForest.Payload {

        private final int[] typeIDs;

        /**
         * @param typeIDs receiver type IDs known at build time, or {@code null} if the receiver
         *            types are recorded at run time.
         */
        public VirtualCallPayload(int[] typeIDs) {
            this.typeIDs = typeIDs;
        }

        /**
         * In run-time mode every one of the MAX_PROFILE_TYPES slots may hold a type, so all eight
         * are reported.
         */
        public int length() {
            if (typeIDs == null) {
                return ProfilingRuntimeCalls.MAX_PROFILE_TYPES;
            } else {
                return typeIDs.length;
            }
        }

        /**
         * Callers use this to skip entries that resolve to the -1 sentinel, such as an index past
         * the build-time array.
         */
        public boolean isNoTypeID(int receiverType) {
            return receiverType == ProfilingRuntimeCalls.NO_TYPE_ID;
        }

        /**
         * The mode is chosen by whether typeIDs is null, and the same index then reads from
         * storage or from the array.
         */
        public int typeID(Storage instrumentationData, int typeIDIndex) {
            if (typeIDs == null) {
                /* Retrieve type ID recorded on instrumentation data. */
                return typeIDFromRunTimeTypeIDs(instrumentationData, typeIDIndex);
            } else {
                /* Retrieve type ID recorded in the instrumentation class. */
                return typeIDFromBuildTimeTypeIDs(typeIDIndex);
            }
        }

        @Override
        public String toString() {
            return "VirtualCallPayload{" +
                   "typeIDs=" + Arrays.toString(typeIDs) +
                   '}';
        }

        /**
         * Reads a type ID recorded at run time. Type IDs take 4 bytes each, so with 64 bit words
         * two of them are packed into each word.
         */
        private int typeIDFromRunTimeTypeIDs(Storage instrumentationData, int typeIDIndex) {
            int counterID = value();

            CounterWordSize counterWordSize = instrumentationData.counterWordSize();

            // Type IDs are always 4 bytes apart, so both branches agree: index 3 gives 3 * 8 / 2 =
            // 12 with 64 bit words and 3 * 4 = 12 with 32 bit words, the offset
            // profileReceiverType writes to.
            int byteOffset = counterWordSize == CounterWordSize.Bits64 ? typeIDIndex * counterWordSize.byteCount() / 2 : typeIDIndex * counterWordSize.byteCount();

            // An unclaimed slot reads back as zero here, not as NO_TYPE_ID.
            return instrumentationData.readInt(STRIP_ID_FOR_TYPE_IDS, counterID, byteOffset);
        }

        /**
         * An index past the build-time array yields NO_TYPE_ID instead of throwing.
         */
        private int typeIDFromBuildTimeTypeIDs(int typeIDIndex) {
            if (typeIDIndex < typeIDs.length) {
                return typeIDs[typeIDIndex];
            }

            return ProfilingRuntimeCalls.NO_TYPE_ID;
        }

        /**
         * Sums the call count of the receiver type at the given index over all strips.
         *
         * @param typeIDIndex index of the receiver type
         * @return total call count of the receiver type
         */
        public long readTotalCounterValue(Storage instrumentationData, int typeIDIndex) {
            // The null check picks the layout: counts directly at the start of the counter, or
            // counts after the packed type ID area.
            if (typeIDs == null) {
                return counterValueFromRunTimeTypeIDs(instrumentationData, typeIDIndex);
            }

            return counterValueFromBuildTimeTypeIDs(instrumentationData, typeIDIndex);
        }

        private long counterValueFromBuildTimeTypeIDs(Storage instrumentationData, int typeIDIndex) {
            long sum = 0;
            for (int stripID = 0; stripID < instrumentationData.stripsPerCounter(); stripID++) {
                CounterWordSize counterWordSize = instrumentationData.counterWordSize();

                // Build-time counters hold one count word per listed type starting at offset 0, so
                // index 2 reads byte 16 with 64 bit words.
                int byteOffset = typeIDIndex * counterWordSize.byteCount();

                if (counterWordSize == CounterWordSize.Bits64) {
                    sum += instrumentationData.readLong(stripID, value(), byteOffset);
                } else {
                    sum += instrumentationData.readInt(stripID, value(), byteOffset);
                }
            }
            return sum;
        }

        /**
         * The 4 and 8 skip the type ID area described in virtualCallComponentsPerCounter: index 1
         * reads byte (4 + 1) * 8 = 40 or (8 + 1) * 4 = 36.
         */
        private long counterValueFromRunTimeTypeIDs(Storage instrumentationData, int typeIDIndex) {
            long sum = 0;
            for (int stripID = 0; stripID < instrumentationData.stripsPerCounter(); stripID++) {
                CounterWordSize counterWordSize = instrumentationData.counterWordSize();

                if (counterWordSize == CounterWordSize.Bits64) {
                    int byteOffset = (4 + typeIDIndex) * counterWordSize.byteCount();
                    sum += instrumentationData.readLong(stripID, value(), byteOffset);
                } else {
                    int byteOffset = (8 + typeIDIndex) * counterWordSize.byteCount();
                    sum += instrumentationData.readInt(stripID, value(), byteOffset);
                }
            }
            return sum;
        }

        @Override
        public String key() {
            return CommonInstrumentationKind.VirtualCall.toString();
        }

        /**
         * Arrays.equals treats two null arrays as equal, so all run-time mode payloads compare as
         * the same, while build-time payloads must list the same IDs in the same order.
         */
        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            if (other instanceof VirtualCallPayload otherVirtualCall) {
                return Arrays.equals(typeIDs, otherVirtualCall.typeIDs);
            }
            return false;
        }
    }

    /**
     * Keeps a fixed list of target method IDs, with one count component per method ID at the start
     * of the counter.
     */
    public static class MethodTrackingVirtualCallPayload extends CallingContextForest.Payload {

        private final int[] methodIDs;

        /**
         * @param methodIDs IDs of the target methods tracked by this payload
         */
        public MethodTrackingVirtualCallPayload(int[] methodIDs) {
            // A null array is rejected at construction with NullPointerException, so the methods
            // below never need a null check.
            this.methodIDs = Objects.requireNonNull(methodIDs);
        }

        @Override
        public String toString() {
            return "SampledVirtualCallPayload{" +
                    "methodIDs=" + Arrays.toString(methodIDs) +
                    '}';
        }

        @Override
        public String key() {
            return CommonInstrumentationKind.MethodTrackingVirtualCall.toString();
        }

        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            if (other instanceof MethodTrackingVirtualCallPayload otherSampledVirtualCall) {
                return Arrays.equals(methodIDs, otherSampledVirtualCall.methodIDs);
            }
            return false;
        }

        /**
         * An index past the end yields the NO_METHOD_ID sentinel instead of throwing.
         */
        public int methodID(int methodIDIndex) {
            if (methodIDIndex < methodIDs.length) {
                return methodIDs[methodIDIndex];
            }
            return ProfilingRuntimeCalls.NO_METHOD_ID;
        }

        /**
         * Sums the counter component at methodIDIndex over all strips.
         */
        public long totalComponentValueFromMethodIDIndex(Storage instrumentationData, int methodIDIndex) {
            // Component i sits at i words from the counter start, so index 3 reads byte 24 with 64
            // bit words or 12 with 32 bit words, summed over all strips.
            long sum = 0;
            for (int stripID = 0; stripID < instrumentationData.stripsPerCounter(); stripID++) {
                CounterWordSize counterWordSize = instrumentationData.counterWordSize();

                int byteOffset = methodIDIndex * counterWordSize.byteCount();

                if (counterWordSize == CounterWordSize.Bits64) {
                    sum += instrumentationData.readLong(stripID, value(), byteOffset);
                } else {
                    sum += instrumentationData.readInt(stripID, value(), byteOffset);
                }
            }
            return sum;
        }

        /**
         * Writes to the one strip that storage.stripID() returns, not to all strips, and uses the
         * counter ID passed in instead of value(). With 32 bit words the value is cut to its low
         * 32 bits.
         */
        public void writeComponentValueToSingleStrip(Storage storage, int counterID, int componentIndex, long value) {
            CounterWordSize counterWordSize = storage.counterWordSize();
            int byteOffset = storage.counterWordSize().byteCount() * componentIndex;
            if (counterWordSize == CounterWordSize.Bits64) {
                storage.sideEffectFreeWriteLong(storage.stripID(), counterID, byteOffset, value);
            } else {
                assert counterWordSize == CounterWordSize.Bits32 : "Word size should be 64 or 32 bits.";
                storage.sideEffectFreeWriteInt(storage.stripID(), counterID, byteOffset, (int) value);
            }
        }

        public int length() {
            return methodIDs.length;
        }
    }

    /**
     * Same two modes and the same offsets as VirtualCallPayload, with its own key and equality.
     */
    public static class InstanceOfPayload extends CallingContextForest.Payload {

        /*
         * Uses the same counter layout as VirtualCallPayload.
         */

        private final int[] typeIDs;
        /**
         * A null array selects the run-time slot layout.
         */
        public InstanceOfPayload(int[] typeIDs) {
            this.typeIDs = typeIDs;
        }
        public int length() {
            if (typeIDs == null) {
                return ProfilingRuntimeCalls.MAX_PROFILE_TYPES;
            } else {
                return typeIDs.length;
            }
        }
        public boolean isNoTypeID(int receiverType) {
            return receiverType == ProfilingRuntimeCalls.NO_TYPE_ID;
        }
        /**
         * The null check on typeIDs picks storage slots or the build-time array.
         */
        public int typeID(Storage instrumentationData, int typeIDIndex) {
            if (typeIDs == null) {
                return typeIDFromRunTimeTypeIDs(instrumentationData, typeIDIndex);
            } else {
                return typeIDFromBuildTimeTypeIDs(typeIDIndex);
            }
        }
        @Override
        public String toString() {
            return "InstanceOfPayload{" +
                    "typeIDs=" + Arrays.toString(typeIDs) +
                    '}';
        }
        private int typeIDFromRunTimeTypeIDs(Storage instrumentationData, int typeIDIndex) {
            int counterID = value();
            CounterWordSize counterWordSize = instrumentationData.counterWordSize();
            // Both word sizes give 4 byte spacing, so index 2 reads byte 8.
            int byteOffset = counterWordSize == CounterWordSize.Bits64 ? typeIDIndex * counterWordSize.byteCount() / 2 : typeIDIndex * counterWordSize.byteCount();
            return instrumentationData.readInt(STRIP_ID_FOR_TYPE_IDS, counterID, byteOffset);
        }
        private int typeIDFromBuildTimeTypeIDs(int typeIDIndex) {
            if (typeIDIndex < typeIDs.length) {
                return typeIDs[typeIDIndex];
            }
            return ProfilingRuntimeCalls.NO_TYPE_ID;
        }
        /**
         * The null check picks the same layout as in VirtualCallPayload.
         */
        public long readTotalCounterValue(Storage instrumentationData, int typeIDIndex) {
            if (typeIDs == null) {
                return counterValueFromRunTimeTypeIDs(instrumentationData, typeIDIndex);
            }
            return counterValueFromBuildTimeTypeIDs(instrumentationData, typeIDIndex);
        }
        private long counterValueFromBuildTimeTypeIDs(Storage instrumentationData, int typeIDIndex) {
            long sum = 0;
            for (int stripID = 0; stripID < instrumentationData.stripsPerCounter(); stripID++) {
                CounterWordSize counterWordSize = instrumentationData.counterWordSize();
                int byteOffset = typeIDIndex * counterWordSize.byteCount();
                if (counterWordSize == CounterWordSize.Bits64) {
                    sum += instrumentationData.readLong(stripID, value(), byteOffset);
                } else {
                    sum += instrumentationData.readInt(stripID, value(), byteOffset);
                }
            }
            return sum;
        }
        /**
         * The 4 and 8 skip the type ID area, so index 0 reads byte 32 with 64 bit words and byte
         * 32 with 32 bit words.
         */
        private long counterValueFromRunTimeTypeIDs(Storage instrumentationData, int typeIDIndex) {
            long sum = 0;
            for (int stripID = 0; stripID < instrumentationData.stripsPerCounter(); stripID++) {
                CounterWordSize counterWordSize = instrumentationData.counterWordSize();
                if (counterWordSize == CounterWordSize.Bits64) {
                    int byteOffset = (4 + typeIDIndex) * counterWordSize.byteCount();
                    sum += instrumentationData.readLong(stripID, value(), byteOffset);
                } else {
                    int byteOffset = (8 + typeIDIndex) * counterWordSize.byteCount();
                    sum += instrumentationData.readInt(stripID, value(), byteOffset);
                }
            }
            return sum;
        }
        @Override
        public String key() {
            return "instanceof";
        }
        /**
         * Two null arrays are equal, so all run-time instanceof payloads compare as the same.
         */
        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            if (other instanceof InstanceOfPayload otherInstanceOfPayload) {
                return Arrays.equals(typeIDs, otherInstanceOfPayload.typeIDs);
            }
            return false;
        }
    }

    /**
     * Counts how often each successor of a branch is taken, one word per successor index;
     * subclasses map a key index to a bytecode index and a successor index.
     */
    public abstract static class ConditionalPayload extends CallingContextForest.Payload {

        public static final int RECORD_MULTIPLIER = 3;

        @Override
        public String key() {
            return CommonInstrumentationKind.Conditional.toString();
        }

        /**
         * Successor i is read at i words from the counter start in every strip, so successor 1 is
         * byte 8 with 64 bit words or byte 4 with 32 bit words.
         */
        public final long readTotalCounterValue(Storage data, int successorIndex) {
            long sum = 0;
            for (int stripID = 0; stripID < data.stripsPerCounter(); stripID++) {
                int counterID = value();
                int byteOffset = successorIndex * data.counterWordSize().byteCount();
                if (data.counterWordSize() == CounterWordSize.Bits64) {
                    sum += data.readLong(stripID, counterID, byteOffset);
                } else {
                    sum += data.readInt(stripID, counterID, byteOffset);
                }
            }
            return sum;
        }

        public abstract int length();

        public abstract int bciAt(int keyIndex);

        public abstract int successorAt(int keyIndex);
    }

    public static final class IfPayload extends ConditionalPayload {
        @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class)
        private final int trueBci;
        @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class)
        private final int falseBci;

        /**
         * Expects exactly two BCIs, true successor first; the assert only runs with assertions
         * enabled, and a shorter array throws ArrayIndexOutOfBoundsException.
         */
        public IfPayload(int[] successorBCIs) {
            assert successorBCIs.length == 2 : "If node must have only two successors";
            trueBci = successorBCIs[0];
            falseBci = successorBCIs[1];
        }

        /**
         * Equal only when both branch BCIs match.
         */
        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            if (other instanceof IfPayload otherIfPayload) {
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
            return "IfPayload{" + "trueBci=" + trueBci + ", falseBci=" + falseBci + '}';
        }

        /**
         * Index 0 is the true branch and 1 the false branch; any other index throws even with
         * assertions off.
         */
        @Override
        public int bciAt(int keyIndex) {
            assert keyIndex < length();
            if (keyIndex == 0) {
                return trueBci;
            } else if (keyIndex == 1) {
                return falseBci;
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * For an if, key index and successor index coincide, so counters for the true branch sit
         * in word 0.
         */
        @Override
        public int successorAt(int keyIndex) {
            assert keyIndex < length();
            // the index is the successor index
            return keyIndex;
        }
    }

    /**
     * Stores BCIs and key successors in one array, BCIs in the first half and key successors in
     * the second. Example: BCIs {10, 20, 30} and key successors {0, 2, 1} become {10, 20, 30, 0,
     * 2, 1}, so length() is 3, bciAt(1) is 20 and successorAt(1) is element 4, which is 2.
     */
    public static final class SwitchPayload extends ConditionalPayload {
        private final int[] successorBCIsAndKeySuccessors;

        public SwitchPayload(int[] successorBCIs, int[] keySuccessors) {
            assert successorBCIs.length == keySuccessors.length : "Both arrays must correspond to number of successors.";
            // The values are copied into a new array, so later changes to the caller's arrays do
            // not reach this payload.
            successorBCIsAndKeySuccessors = new int[successorBCIs.length + keySuccessors.length];
            System.arraycopy(successorBCIs, 0, successorBCIsAndKeySuccessors, 0, successorBCIs.length);
            System.arraycopy(keySuccessors, 0, successorBCIsAndKeySuccessors, successorBCIs.length, keySuccessors.length);
        }

        @Override
        public int length() {
            // successorBCIs and keySuccessors have equal lengths
            return successorBCIsAndKeySuccessors.length / 2;
        }

        /**
         * Reads from the first half of the combined array.
         */
        @Override
        public int bciAt(int keyIndex) {
            assert keyIndex < length();
            return successorBCIsAndKeySuccessors[keyIndex];
        }

        @Override
        public int successorAt(int keyIndex) {
            assert keyIndex < length();
            // first half is successors BCI and second half is the key successors
            return successorBCIsAndKeySuccessors[length() + keyIndex];
        }

        /**
         * Compares both halves at once, so BCIs and key successors must both match in order.
         */
        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            if (other instanceof SwitchPayload otherConditionalPayload) {
                return Arrays.equals(successorBCIsAndKeySuccessors, otherConditionalPayload.successorBCIsAndKeySuccessors);
            }
            return false;
        }
    }
}
