/*
 * Maps each heap-region kind to a small byte code whose bits can be tested on their own. The
 * predicates read the humongous bit, the archive bit and the lowest bit, and toAbbreviation turns
 * a raw code back into a short label. Codes come in either as constant names through fromName or
 * as raw integers through the static helpers.
 */
package com.oracle.svm.enterprise.gc.g1;

/**
 * Defines the type of a heap region, encoded as a byte value with flag bits.
 */
public enum RegionType {
    // @formatter:off
    Free(0),
    Eden(2),
    Survivor(3),
    StartsHumongous(12),
    ContinuesHumongous(13),
    Old(16),

    OpenArchive(40),
    OpenArchiveStartsHumongous(44),
    OpenArchiveContinuesHumongous(45),

    /**
     * Archive types carry bit 32 (archiveMask), so isArchive() holds for both open and closed
     * archive types, e.g. 104 = 64 + 40, while OpenArchive (40) = 32 + 8.
     */
    ClosedArchive(104),
    ClosedArchiveStartsHumongous(108),
    ClosedArchiveContinuesHumongous(109),
    ;
    // @formatter:on

    private static class RegionFlags {
        private static final byte mask2 = 2;
        private static final byte humongousMask = 4;
        private static final byte mask8 = 8;
        private static final byte mask16 = 16;
        private static final byte mask32 = 32;
        private static final byte archiveMask = 32;
    }

    /**
     * Set once in the constructor; this is the numeric flag code that the predicates mask and that
     * getValue returns.
     */
    private final byte value;

    public static RegionType fromName(String name) {
        // The name must match a constant exactly, for example "Eden"; Enum.valueOf throws
        // IllegalArgumentException for any other string.
        return Enum.valueOf(RegionType.class, name);
    }

    RegionType(int value) {
        // Codes must lie in 0..126, so the narrowing cast on the next line keeps the number
        // unchanged.
        assert value >= 0 && value < Byte.MAX_VALUE;
        this.value = (byte) value;
    }

    /**
     * Returns the byte value representing this RegionType.
     */
    public byte getValue() {
        return value;
    }

    public boolean isHumongous() {
        // Bit 4 is set for the six humongous kinds (12, 13, 44, 45, 108, 109) and clear for every
        // other constant.
        return (value & RegionFlags.humongousMask) != 0;
    }

    public boolean isContinuesHumongous() {
        return isContinuesHumongousCode(value);
    }

    /** Humongous flag set together with the lowest bit marks a continuing humongous region. */
    public static boolean isContinuesHumongousCode(byte value) {
        // Survivor (3) has the low bit but not bit 4, so it yields false, while ContinuesHumongous
        // (13 = 8 + 4 + 1) yields true.
        return (value & RegionFlags.humongousMask) != 0 && (value & 1) != 0;
    }

    public boolean isArchive() {
        // Old (16) lacks bit 32 and gives false, while 45 = 32 + 8 + 4 + 1 gives true.
        return (value & RegionFlags.archiveMask) != 0;
    }

    /**
     * The int argument is compared against each widened byte code in turn; a code that matches no
     * constant, such as 1, returns "?".
     */
    public static String toAbbreviation(int typeValue) {
        if (typeValue == Free.value) {
            return "F";
        }
        if (typeValue == Eden.value) {
            return "E";
        }
        if (typeValue == Survivor.value) {
            return "S";
        }
        if (typeValue == StartsHumongous.value) {
            return "HS";
        }
        if (typeValue == ContinuesHumongous.value) {
            return "HC";
        }
        if (typeValue == Old.value) {
            return "O";
        }
        if (typeValue == OpenArchive.value) {
            return "OA";
        }
        if (typeValue == ClosedArchive.value) {
            return "CA";
        }
        if (typeValue == OpenArchiveStartsHumongous.value) {
            return "OAHS";
        }
        if (typeValue == OpenArchiveContinuesHumongous.value) {
            return "OAHC";
        }
        if (typeValue == ClosedArchiveStartsHumongous.value) {
            return "CAHS";
        }
        if (typeValue == ClosedArchiveContinuesHumongous.value) {
            return "CAHC";
        }
        return "?";
    }
}
