package com.oracle.svm.enterprise.hosted.image.reasons.serialization;

import com.oracle.svm.enterprise.hosted.image.reasons.ArrayAccessReason;
import com.oracle.svm.enterprise.hosted.image.reasons.BytecodePositionReason;
import com.oracle.svm.enterprise.hosted.image.reasons.CompilationReason;
import com.oracle.svm.enterprise.hosted.image.reasons.DescriptionReason;
import com.oracle.svm.enterprise.hosted.image.reasons.FieldAccessReason;
import com.oracle.svm.enterprise.hosted.image.reasons.KnownHeapInclusionReason;
import com.oracle.svm.enterprise.hosted.image.reasons.ObjectReason;
import com.oracle.svm.enterprise.hosted.image.reasons.ObjectValueReason;
import com.oracle.svm.enterprise.hosted.image.reasons.Reason;
import com.oracle.svm.enterprise.hosted.image.reasons.ReasonWithObjectInfos;
import com.oracle.svm.enterprise.hosted.image.reasons.StaticFieldReason;
import com.oracle.svm.enterprise.hosted.image.reasons.UniverseReason;

/**
 * Contains the logic around reason type ids and the association between a given type and a
 * {@link ReasonConstructor constructor}.
 * <p>
 * It is essential that the ordering of {@linkplain ReasonTypeRegistry.ReasonType reason} values
 * does not change if one wants to be able to produce/consume a valid serialized reason tree. The
 * ordering in the enum allows an O(1) lookup from a type ordinal to the needed constructor. The
 * order of the enum fields must NOT change without thoroughly assessing the implications.
 */
final class ReasonTypeRegistry {
    public static final String JSON_PARENT_FIELD = "parent";
    public static final String JSON_TYPE_FIELD = "type";
    public static final String JSON_VALUE_FIELD = "value";
    public static final String JSON_OBJECTS_FIELD = "objects";

    /**
     * All concrete reasons must extend {@code Reason} and implement a creation method with a
     * corresponding signature matching {@link ReasonConstructor#construct(long, Reason, String)}.
     */
    @FunctionalInterface
    private interface ReasonConstructor<T extends Reason> {
        /**
         * The id is a long here, while the binary stream carries only int parent indices.
         */
        T construct(long id, Reason parent, String value);
    }

    /**
     * This is the critical part of this class. The order of this enumeration must not change
     * without thoroughly understanding the invariants around the reasons graph
     * serialization/deserialization.
     */
    private enum ReasonType {
        /**
         * The ordinal of each constant is its serialized type id, so new types belong at the end.
         * UNIVERSE ignores all arguments and must stay at ordinal 0, matching the id check in
         * createFromDeserialized.
         */
        UNIVERSE(UniverseReason.class,
                        (id, parent, value) -> UniverseReason.create()),
        KNOWN_HEAP_INCLUSION(KnownHeapInclusionReason.class,
                        KnownHeapInclusionReason::deserialized),
        DESCRIPTION(DescriptionReason.class,
                        DescriptionReason::deserialized),
        COMPILATION(CompilationReason.class,
                        CompilationReason::deserialized),
        STATIC_FIELD(StaticFieldReason.class,
                        StaticFieldReason::deserialized),
        BYTECODE_POSITION(BytecodePositionReason.class,
                        BytecodePositionReason::deserialized),
        OBJECT(ObjectReason.class,
                        ObjectReason::deserialized),
        OBJECT_VALUE(ObjectValueReason.class,
                        ObjectValueReason::deserialized),
        ARRAY_ACCESS(ArrayAccessReason.class,
                        ArrayAccessReason::deserialized),
        FIELD_ACCESS(FieldAccessReason.class,
                        FieldAccessReason::deserialized);

        private final Class<? extends Reason> clazz;
        private final ReasonConstructor<?> constructor;

        <T extends Reason> ReasonType(Class<T> clazz, ReasonConstructor<T> constructor) {
            this.clazz = clazz;
            this.constructor = constructor;
        }

        /**
         * Linear scan with an exact class match; a subclass or unregistered class gives null,
         * which typeId then dereferences.
         */
        public static ReasonType fromClass(Class<? extends Reason> clazz) {
            for (ReasonType reasonType : values()) {
                if (reasonType.clazz == clazz) {
                    return reasonType;
                }
            }
            return null;
        }
    }

    /*
     * Short-hand to check if a given reason type denotes a reason with object infos.
     */
    private static final boolean[] isReasonWithObjectInfos = initIsReasonWithObjectInfos();

    /**
     * Finds out which types carry object infos by building a throwaway instance of each under a
     * fresh universe parent. Each gets id i + 1 so that it is positive, as non-universe reasons
     * require.
     */
    private static boolean[] initIsReasonWithObjectInfos() {
        ReasonType[] reasonTypes = ReasonType.values();
        boolean[] result = new boolean[reasonTypes.length];
        Reason parent = UniverseReason.create();
        for (int i = 0; i < reasonTypes.length; i++) {
            result[i] = reasonTypes[i].constructor.construct(i + 1, parent, String.valueOf(i)) instanceof ReasonWithObjectInfos;
        }
        return result;
    }

    /**
     * Looks up the constructor by type ordinal; a type id beyond the enum throws
     * ArrayIndexOutOfBoundsException.
     */
    static Reason createFromDeserialized(byte typeId, long id, Reason parent, String value) {
        assert typeId >= 0 : "Reason type id must be non-negative, found: " + typeId;
        // Universe reasons must have id 0 and all others a positive id.
        assert ((typeId == ReasonType.UNIVERSE.ordinal()) && id == 0L) ||
                        ((typeId != ReasonType.UNIVERSE.ordinal()) && id > 0L) : "Universe reason must have id==0; other reasons must have positive ids. Found: typeId=" + typeId + ", id=" + id;
        return ReasonType.values()[typeId].constructor.construct(id, parent, value);
    }

    static byte typeId(Reason node) {
        Class<? extends Reason> nodeClazz = node.getClass();
        return (byte) ReasonType.fromClass(nodeClazz).ordinal();
    }

    static boolean isReasonWithObjectInfos(byte typeId) {
        return isReasonWithObjectInfos[typeId];
    }

}
