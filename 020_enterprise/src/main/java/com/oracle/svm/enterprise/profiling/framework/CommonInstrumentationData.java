/*
 * Registers the profiling foreign call that records virtual-call receiver types, and defines
 * payloads that turn raw counter words in Storage back into profile values for conditionals,
 * virtual calls, instanceof checks and method entries. Every reader sums one counter across all
 * strips (regions) and chooses 32-bit or 64-bit reads from the storage's counter word size. For
 * type-profiling payloads, a null typeIDs array means types are discovered at run time:
 * profileReceiverType claims int type-ID slots in strip 0, then bumps a counter placed after those
 * slots. Monitor counts use counter ID 0, indexed by monitor ID.
 */
package com.oracle.svm.enterprise.profiling.framework;

import static com.oracle.svm.core.snippets.SnippetRuntime.findForeignCall;
import static jdk.graal.compiler.core.common.spi.ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.enterprise.core.annotate.ProfilingRuntimeCode;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest.Payload;

import java.util.Arrays;

/*
 * This class implements non-architecture dependent helper functions to attach metadata to the
 * instrumentations. The metadata for attaching instrumentation methods is stored in Calling Context
 * Forests. The instrumentation counters are stored depending on the counter word size, so
 * depending on the metadata we need different methods to retrieve the counter value.
 */

public abstract class CommonInstrumentationData extends InstrumentationData {
    /**
     * Declared with a side effect because the target writes type IDs and counters into the shared
     * storage.
     */
    public static final SubstrateForeignCallDescriptor PROFILE_VIRTUAL_CALL_RECEIVER_TYPE = findForeignCall(ProfilingRuntimeCalls.class, "profileReceiverType", HAS_SIDE_EFFECT, PROFILING_LOCATION);

    private static final SubstrateForeignCallDescriptor[] FOREIGN_CALLS = new SubstrateForeignCallDescriptor[]{
            PROFILE_VIRTUAL_CALL_RECEIVER_TYPE,
    };

    @Override
    public SubstrateForeignCallDescriptor[] foreignCalls() {
        // Appends this class's calls after the parent's list. For example, three parent entries
        // give a four-element array with PROFILE_VIRTUAL_CALL_RECEIVER_TYPE at index 3; copyOf
        // pads with nulls that the arraycopy then overwrites.
        SubstrateForeignCallDescriptor[] parentFCs = super.foreignCalls();
        SubstrateForeignCallDescriptor[] fcs = Arrays.copyOf(parentFCs, parentFCs.length + FOREIGN_CALLS.length);
        System.arraycopy(FOREIGN_CALLS, 0, fcs, parentFCs.length, FOREIGN_CALLS.length);
        return fcs;
    }

    /**
     * Base for branch payloads, where each successor has its own counter word inside the counter
     * identified by value().
     */
    public abstract static class ConditionalPayload extends Payload {
        @Override
        public String key() {
            return CommonInstrumentationKind.Conditional.toString();
        }

        /**
         * Each strip holds a partial count, so the total is their sum. For counterIndex 1 the
         * offset is 8 bytes with 64-bit words and 4 bytes with 32-bit words.
         */
        public final long readTotalCounterValue(Storage storage, int counterIndex) {
            long totalCounterValue = 0;
            for (int region = 0; region < storage.stripsPerCounter(); ++region) {
                int counter = value();
                int offset = counterIndex * storage.counterWordSize().byteCount();
                if (storage.counterWordSize() == CounterWordSize.Bits64) {
                    totalCounterValue += storage.readLong(region, counter, offset);
                } else {
                    totalCounterValue += storage.readInt(region, counter, offset);
                }
            }

            return totalCounterValue;
        }

        public static final int RECORD_MULTIPLIER = 3;
        /**
         * Number of successors; bciAt and successorAt take a position in the range 0 to length() -
         * 1.
         */
        public abstract int length();
        public abstract int bciAt(int successorIdx);
        public abstract int successorAt(int bci);
    }

    public static final class IfPayload extends ConditionalPayload {

        /**
         * The annotation makes the field's value available only after the compilation build phase.
         */
        @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class)
        private final int trueBci;

        @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class)
        private final int falseBci;

        /**
         * Position 0 is taken as the true branch and position 1 as the false branch. The check is
         * an assert, so without assertions a longer array is accepted and its extra entries are
         * ignored.
         */
        public IfPayload(int[] successorBCIs) {
            assert successorBCIs.length == 2 : "If node must have only two successors";
            this.trueBci = successorBCIs[0];
            this.falseBci = successorBCIs[1];
        }

        @Override
        protected boolean sameAs(Payload payload) {
            if (payload instanceof IfPayload) {
                IfPayload other = (IfPayload) payload;
                // Two if payloads are equal only when both successor BCIs match; any other payload
                // type is never equal.
                return this.trueBci == other.trueBci && this.falseBci == other.falseBci;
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
        public int bciAt(int successorIdx) {
            assert successorIdx < length();
            // Position 0 maps to the true BCI and 1 to the false one. Any other position,
            // including a negative one that passes the assert, throws IllegalArgumentException.
            if (successorIdx == 0) {
                return trueBci;
            } else if (successorIdx == 1) {
                return falseBci;
            } else {
                throw new IllegalArgumentException();
            }
        }

        /* For an if, the successor index is the position itself. */
        @Override
        public int successorAt(int bci) {
            assert bci < length();
            return bci;
        }
    }

    public static final class SwitchPayload extends ConditionalPayload {
        /**
         * Packs both inputs: the first half holds successor BCIs and the second half holds key
         * successors. For BCIs {10,20,30} and keys {2,0,1} it holds {10,20,30,2,0,1}, so length()
         * is 3, bciAt(1) is 20 and successorAt(1) reads element 4, which is 0.
         */
        private final int[] successorBCIsAndKeySuccessors;

        public SwitchPayload(int[] successorBCIs, int[] keySuccessors) {
            // The halves must be the same size, otherwise length() would split the packed array at
            // the wrong point.
            assert successorBCIs.length == keySuccessors.length : "Both arrays must correspond to number of successors.";
            successorBCIsAndKeySuccessors = new int[successorBCIs.length + keySuccessors.length];

            System.arraycopy(successorBCIs, 0, successorBCIsAndKeySuccessors, 0, successorBCIs.length);
            System.arraycopy(keySuccessors, 0, successorBCIsAndKeySuccessors, successorBCIs.length, keySuccessors.length);
        }

        @Override
        public int length() {
            return successorBCIsAndKeySuccessors.length / 2;
        }

        @Override
        public int bciAt(int successorIdx) {
            assert successorIdx < length();
            return successorBCIsAndKeySuccessors[successorIdx];
        }

        @Override
        public int successorAt(int bci) {
            assert bci < length();
            // Skips the BCI half and reads the key successor at the same position.
            return successorBCIsAndKeySuccessors[length() + bci];
        }

        @Override
        protected boolean sameAs(Payload payload) {
            if (payload instanceof SwitchPayload) {
                SwitchPayload other = (SwitchPayload) payload;
                // Compares the whole packed array, so both BCIs and key successors must match.
                return Arrays.equals(successorBCIsAndKeySuccessors, other.successorBCIsAndKeySuccessors);
            }
            return false;
        }
    }

    /**
     * With a typeIDs array, position i counts type typeIDs[i] from offset 0. With null, the type
     * IDs are read from run-time slots that profileReceiverType fills.
     */
    public static class VirtualCallPayload extends Payload {

        private final int[] typeIDs;

        public VirtualCallPayload(int[] typeIDs) {
            this.typeIDs = typeIDs;
        }

        public int length() {
            // In run-time mode every one of the MAX_PROFILE_TYPES (8) slots can hold a type.
            return (typeIDs == null) ?
                    ProfilingRuntimeCalls.MAX_PROFILE_TYPES :
                    typeIDs.length;
        }

        public boolean isNoTypeID(int typeID) {
            // NO_TYPE_ID always means empty. In run-time mode, 0 also means empty, because
            // profileReceiverType treats a zero slot as free.
            return typeID == ProfilingRuntimeCalls.NO_TYPE_ID || (typeIDs == null && typeID == 0);
        }

        public int typeID(Storage storage, int idx) {
            return (typeIDs == null) ?
                    typeIDFromRunTimeTypeIDs(storage, idx) :
                    typeIDFromBuildTimeTypeIDs(idx);
        }

        @Override
        public String key() {
            return CommonInstrumentationKind.VirtualCall.toString();
        }

        @Override
        protected boolean sameAs(Payload payload) {
            if (payload instanceof VirtualCallPayload) {
                VirtualCallPayload other = (VirtualCallPayload) payload;
                return Arrays.equals(this.typeIDs, other.typeIDs);
            }
            return false;
        }

        @Override
        public String toString() {
            return "VirtualCallPayload{" +
                    "typeIDs=" + Arrays.toString(typeIDs) +
                    '}';
        }

        /**
         * The argument is used as a slot position, not a type ID value, and selects the same word
         * layout that typeID(storage, idx) reads from.
         */
        public long readTotalCounterValue(Storage storage, int typeID) {
            return (typeIDs == null) ?
                    counterValueFromRunTimeTypeIDs(storage, typeID) :
                    counterValueFromBuildTimeTypeIDs(storage, typeID);
        }

        /**
         * Type IDs are written only in strip 0, so only that strip is read. Both branches give 4 *
         * idx: with 64-bit words, idx 3 gives 3 * 8 / 2 = 12, matching the 4-byte slots of
         * profileReceiverType.
         */
        private int typeIDFromRunTimeTypeIDs(Storage storage, int idx) {
            int counter = value();
            CounterWordSize ws = storage.counterWordSize();
            int offset = (ws == CounterWordSize.Bits64) ?
                    idx * ws.byteCount() / 2 :
                    idx * ws.byteCount();
            return storage.readInt(0, counter, offset);
        }

        private int typeIDFromBuildTimeTypeIDs(int idx) {
            // A position past the build-time array reads as an empty slot instead of failing.
            return (idx < typeIDs.length) ?
                    typeIDs[idx] :
                    ProfilingRuntimeCalls.NO_TYPE_ID;
        }

        /**
         * Build-time layout has no type-ID slots, so counters start at offset 0. Position 2 with
         * 32-bit words reads offset 8 in each strip.
         */
        private long counterValueFromBuildTimeTypeIDs(Storage storage, int typeID) {
            long totalCounterValue = 0;
            for (int region = 0; region < storage.stripsPerCounter(); ++region) {
                CounterWordSize ws = storage.counterWordSize();
                int offset = typeID * ws.byteCount();
                if (ws == CounterWordSize.Bits64) {
                    totalCounterValue += storage.readLong(region, value(), offset);
                } else {
                    totalCounterValue += storage.readInt(region, value(), offset);
                }
            }

            return totalCounterValue;
        }

        private long counterValueFromRunTimeTypeIDs(Storage storage, int typeID) {
            long totalCounterValue = 0;
            for (int region = 0; region < storage.stripsPerCounter(); ++region) {
                CounterWordSize wordSize = storage.counterWordSize();
                if (wordSize == CounterWordSize.Bits64) {
                    // the type IDs occupy the first MAX_PROFILE_TYPES / 2 words, the counters follow
                    int offset = (ProfilingRuntimeCalls.MAX_PROFILE_TYPES / 2 + typeID) * wordSize.byteCount();
                    totalCounterValue += storage.readLong(region, value(), offset);
                } else {
                    // Here the eight int type IDs fill MAX_PROFILE_TYPES words, so position 2
                    // reads offset (8 + 2) * 4 = 40. The 64-bit case gives (4 + 2) * 8 = 48; both
                    // start counters 32 bytes in.
                    int offset = (ProfilingRuntimeCalls.MAX_PROFILE_TYPES + typeID) * wordSize.byteCount();
                    totalCounterValue += storage.readInt(region, value(), offset);
                }
            }
            return totalCounterValue;
        }
    }

    /**
     * Uses the same counter and type-slot layout as VirtualCallPayload, stored under its own key.
     */
    public static class InstanceOfPayload extends Payload {

        private final int[] typeIDs;

        public InstanceOfPayload(int[] typeIDs) {
            this.typeIDs = typeIDs;
        }

        public int length() {
            return (typeIDs == null) ?
                    ProfilingRuntimeCalls.MAX_PROFILE_TYPES :
                    typeIDs.length;
        }

        public boolean isNoTypeID(int typeID) {
            // Zero counts as empty only in run-time mode, where a zero slot is still unclaimed.
            return typeID == ProfilingRuntimeCalls.NO_TYPE_ID || (typeIDs == null && typeID == 0);
        }

        public int typeID(Storage storage, int idx) {
            return (typeIDs == null) ?
                    typeIDFromRunTimeTypeIDs(storage, idx) :
                    typeIDFromBuildTimeTypeIDs(idx);
        }

        @Override
        public String key() {
            return "instanceof";
        }

        @Override
        protected boolean sameAs(Payload payload) {
            if (payload instanceof InstanceOfPayload) {
                InstanceOfPayload other = (InstanceOfPayload) payload;
                return Arrays.equals(this.typeIDs, other.typeIDs);
            }
            return false;
        }

        @Override
        public String toString() {
            return "InstanceOfPayload{" +
                    "typeIDs=" + Arrays.toString(typeIDs) +
                    '}';
        }

        public long readTotalCounterValue(Storage storage, int typeID) {
            return (typeIDs == null) ?
                    counterValueFromRunTimeTypeIDs(storage, typeID) :
                    counterValueFromBuildTimeTypeIDs(storage, typeID);
        }

        private int typeIDFromRunTimeTypeIDs(Storage storage, int idx) {
            int counter = value();
            CounterWordSize ws = storage.counterWordSize();
            int offset = (ws == CounterWordSize.Bits64) ?
                    idx * ws.byteCount() / 2 :
                    idx * ws.byteCount();
            // Reads strip 0 only, at 4 * idx bytes for either word size.
            return storage.readInt(0, counter, offset);
        }

        private int typeIDFromBuildTimeTypeIDs(int idx) {
            return (idx < typeIDs.length) ?
                    typeIDs[idx] :
                    ProfilingRuntimeCalls.NO_TYPE_ID;
        }

        private long counterValueFromBuildTimeTypeIDs(Storage storage, int typeID) {
            long totalCounterValue = 0;
            for (int region = 0; region < storage.stripsPerCounter(); ++region) {
                CounterWordSize ws = storage.counterWordSize();
                // No type-ID prefix in build-time mode, so position i starts at i words.
                int offset = typeID * ws.byteCount();
                if (ws == CounterWordSize.Bits64) {
                    totalCounterValue += storage.readLong(region, value(), offset);
                } else {
                    totalCounterValue += storage.readInt(region, value(), offset);
                }
            }

            return totalCounterValue;
        }

        private long counterValueFromRunTimeTypeIDs(Storage storage, int typeID) {
            long totalCounterValue = 0;
            for (int region = 0; region < storage.stripsPerCounter(); ++region) {
                CounterWordSize wordSize = storage.counterWordSize();
                if (wordSize == CounterWordSize.Bits64) {
                    // the type IDs occupy the first MAX_PROFILE_TYPES / 2 words, the counters follow
                    int offset = (ProfilingRuntimeCalls.MAX_PROFILE_TYPES / 2 + typeID) * wordSize.byteCount();
                    totalCounterValue += storage.readLong(region, value(), offset);
                } else {
                    // Counters follow the eight int type-ID words, for example position 1 at (8 +
                    // 1) * 4 = 36 bytes.
                    int offset = (ProfilingRuntimeCalls.MAX_PROFILE_TYPES + typeID) * wordSize.byteCount();
                    totalCounterValue += storage.readInt(region, value(), offset);
                }
            }
            return totalCounterValue;
        }
    }

    /**
     * A single counter at offset 0; all method-entry payloads compare equal because they carry no
     * data.
     */
    public static class MethodEntryPayload extends Payload {

        @Override
        public String key() {
            return CommonInstrumentationKind.MethodEntry.toString();
        }

        @Override
        protected boolean sameAs(Payload payload) {
            return payload instanceof MethodEntryPayload;
        }

        public long readTotalCounterValue(Storage storage) {
            long totalCounterValue = 0;
            for (int region = 0; region < storage.stripsPerCounter(); ++region) {
                int counter = value();
                if (storage.counterWordSize() == CounterWordSize.Bits64) {
                    totalCounterValue += storage.readLong(region, counter, 0);
                } else {
                    // The mask reads a 32-bit counter as unsigned, so a word of 0x80000000 adds
                    // 2147483648 instead of a negative value.
                    totalCounterValue += ((long) storage.readInt(region, counter, 0)) & 0xFFFFFFFFL;
                }
            }

            return totalCounterValue;
        }
    }

    public static class ProfilingRuntimeCalls {
        public static final int MAX_PROFILE_TYPES = 8;
        public static final int NO_TYPE_ID = -1;
        /**
         * Type IDs are always int-sized, even when counters are 64-bit.
         */
        private static final int BYTES_PER_TYPE_ID = Integer.BYTES;

        public static int virtualCallComponentsPerCounter() {
            // the type ID words followed by MAX_PROFILE_TYPES counter words
            final boolean TYPE_IDS_64_BIT = Storage.singleton().counterWordSize() == CounterWordSize.Bits64;
            // With 64-bit words the eight 4-byte type IDs fill 4 words, plus 8 counters, giving
            // 12. With 32-bit words they fill 8 words, plus 8 counters, giving 16.
            if (TYPE_IDS_64_BIT) {
                return 12;
            }
            return 16;
        }

        /**
         * Scans the eight type-ID slots in strip 0 for the receiver's type and claims the first
         * zero slot by compare-and-swap. It then adds one to that slot's counter in the strip
         * given by currentContext. Slots are never freed, so each counter keeps its first eight
         * distinct types.
         */
        @ProfilingRuntimeCode
        @SubstrateForeignCallTarget(stubCallingConvention = false)
        @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned.")
        private static void profileReceiverType(Object receiver, long currentContext, int counter) {
            // A null receiver has no type to record, so nothing is counted.
            if (receiver == null) {
                return;
            }

            Class<?> receiverClass = receiver.getClass();
            DynamicHub receiverHub = DynamicHub.fromClass(receiverClass);
            int typeID = receiverHub.getTypeID();
            Storage storage = Storage.singleton();
            int idx, slot;
            for (idx = 0; idx < MAX_PROFILE_TYPES; ++idx) {
                // Reads slot idx; a matching type ends the scan at its position before any free
                // slot is tried.
                slot = storage.readInt(0, counter, idx * BYTES_PER_TYPE_ID);
                if (slot == typeID) {
                    // slot with our type found
                    break;
                }

                if (slot == 0) {
                    // found first free slot -> write a new type in it, if we win CAS race
                    if (!storage.casInt(0, counter, idx * BYTES_PER_TYPE_ID, 0, typeID)) {
                        // Losing the race drops this sample rather than rescanning, even if the
                        // winning thread stored the same type ID.
                        return;
                    } else {
                        break;
                    }
                }
            }

            // All eight slots hold other types, so this receiver type is not counted.
            if (idx == MAX_PROFILE_TYPES) {
                // no more space - unable to store the counter
                return;
            }

            // counter index, exact offset depends on the word size
            final CounterWordSize wordSize = storage.counterWordSize();
            if (wordSize == CounterWordSize.Bits64) {
                // the type IDs occupy the first MAX_PROFILE_TYPES / 2 words, the counters follow
                int offset = (MAX_PROFILE_TYPES / 2 + idx) * wordSize.byteCount();
                // Read and write go to the currentContext strip, so concurrent updates are split
                // across strips and summed later by the readers.
                storage.sideEffectFreeWriteLong(
                        currentContext,
                        counter,
                        offset,
                        storage.readLong(currentContext, counter, offset) + 1
                );
            } else {
                // Mirrors the 32-bit layout readers use: slot 3 is written at (8 + 3) * 4 = 44
                // bytes.
                int offset = (MAX_PROFILE_TYPES + idx) * wordSize.byteCount();
                storage.sideEffectFreeWriteInt(
                        currentContext,
                        counter,
                        offset,
                        storage.readInt(currentContext, counter, offset) + 1
                );
            }
        }
    }

    /**
     * The storage passed here backs the monitor-count methods below through the inherited field.
     */
    CommonInstrumentationData(Storage storage) {
        super(storage);
    }

    /**
     * Monitor counts live in counter 0 at one word per index; index 5 is at byte 40 with 64-bit
     * words and byte 20 with 32-bit words.
     */
    public long readMonitorCount(long region, int counterIdx) {
        CounterWordSize wordSize = storage.counterWordSize();
        int offset = storage.counterWordSize().byteCount() * counterIdx;
        if (wordSize == CounterWordSize.Bits64) {
            return storage.readLong(region, COUNTER_ID_FOR_MONITOR_COUNTS, offset);
        } else {
            return storage.readInt(region, COUNTER_ID_FOR_MONITOR_COUNTS, offset);
        }
    }

    /**
     * Sums the monitor's word over every strip, the same way the payload readers total their
     * counters.
     */
    public long readTotalMonitorCount(int monitorId) {
        long totalCount = 0;
        for (int region = 0; region < storage.stripsPerCounter(); ++region) {
            totalCount += readMonitorCount(region, monitorId);
        }

        return totalCount;
    }

    /**
     * With 32-bit words the cast keeps only the low 32 bits, so a count of 2^32 + 5 is stored as
     * 5.
     */
    public void sideEffectFreeWriteMonitorCount(long region, int monitorID, long count) {
        CounterWordSize wordSize = storage.counterWordSize();
        int offset = storage.counterWordSize().byteCount() * monitorID;
        if (wordSize == CounterWordSize.Bits64) {
            storage.sideEffectFreeWriteLong(region, COUNTER_ID_FOR_MONITOR_COUNTS, offset, count);
        } else {
            storage.sideEffectFreeWriteInt(region, COUNTER_ID_FOR_MONITOR_COUNTS, offset, (int) count);
        }
    }

    /**
     * Counter ID reserved for monitor counts, which are indexed by monitor ID within it.
     */
    public static final int COUNTER_ID_FOR_MONITOR_COUNTS = 0;
    private static final long STRIP_ID_FOR_TYPE_IDS = 0;
}
