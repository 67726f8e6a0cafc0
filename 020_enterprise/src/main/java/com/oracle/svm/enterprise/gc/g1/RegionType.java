/*
 * Encodes each G1 region kind as a one-byte tag built from flag bits, and decodes tags back. The
 * instance tests read bits of a constant's tag, the static tests read raw tag bytes, and describe
 * maps an exact tag to a short label. Bit 0x1 tells the second variant (Survivor,
 * ContinuesHumongous) from the first, and the image heap kinds OR an image bit onto a humongous
 * tag.
 */
package com.oracle.svm.enterprise.gc.g1;

public enum RegionType {
    Free(0),
    Eden(RegionTypeBits.edenTag),
    Survivor(RegionTypeBits.edenTag | 0x1),
    StartsHumongous(RegionTypeBits.humongousTag),
    ContinuesHumongous(RegionTypeBits.humongousTag | 0x1),
    Old(RegionTypeBits.oldTag),
    ClosedImageHeap(RegionTypeBits.closedImageTag),
    /**
     * StartsHumongous and ContinuesHumongous are declared above, so their tags are already set
     * here; for example, ClosedImageHeapContinuesHumongous is 0x10 | 0x5 = 0x15.
     */
    ClosedImageHeapStartsHumongous(RegionTypeBits.closedImageTag | StartsHumongous.getTag()),
    ClosedImageHeapContinuesHumongous(RegionTypeBits.closedImageTag | ContinuesHumongous.getTag()),
    OpenImageHeap(RegionTypeBits.openImageTag),
    OpenImageHeapStartsHumongous(RegionTypeBits.openImageTag | StartsHumongous.getTag()),
    OpenImageHeapContinuesHumongous(RegionTypeBits.openImageTag | ContinuesHumongous.getTag());

    public static RegionType fromName(String name) {
        return RegionType.valueOf(RegionType.class, name);
    }

    /**
     * The bits sit in a nested class because the constants above are built before the enum's own
     * static fields are initialized. The bits are distinct powers of two, which leaves 0x1 free as
     * the variant flag.
     */
    private static class RegionTypeBits {
        private static final byte edenTag = 0x2;
        private static final byte humongousTag = 0x4;
        private static final byte oldTag = 0x8;
        private static final byte closedImageTag = 0x10;
        private static final byte openImageTag = 0x20;
    }

    private final byte tag;

    RegionType(int tag) {
        // A tag must fit in a non-negative byte; the largest defined here is 0x20 | 0x5 = 0x25.
        assert tag >= 0 && tag < 127 : tag;
        this.tag = (byte) tag;
    }

    public byte getTag() {
        return tag;
    }

    /**
     * True for all six humongous kinds, including the image heap ones, since the test checks only
     * bit 0x4.
     */
    public boolean isHumongous() {
        return (tag & RegionTypeBits.humongousTag) != 0;
    }

    /** The first region of a humongous object; the regions that continue it have the low bit set. */
    public boolean isStartsHumongous() {
        return isHumongous() && (tag & 0x1) == 0;
    }

    /**
     * A bit test only, so it also accepts patterns no constant uses, such as 0x6.
     */
    public static boolean isHumongousTag(byte regionTag) {
        return (regionTag & RegionTypeBits.humongousTag) != 0;
    }

    public static boolean isStartsHumongousTag(byte regionTag) {
        // The humongous bit with the low bit clear matches StartsHumongous tags (0x4, 0x14,
        // 0x24); ContinuesHumongous (0x5) does not match.
        return (regionTag & RegionTypeBits.humongousTag) != 0 && (regionTag & 0x1) == 0;
    }

    /** Either image heap bit, closed or open, marks an image heap region. */
    public boolean isImageHeap() {
        return (tag & (RegionTypeBits.closedImageTag | RegionTypeBits.openImageTag)) != 0;
    }

    /**
     * Each comparison is against a whole tag, so unlisted combinations such as 0x6 or 0x18, as
     * well as negative ints, give "?".
     */
    public static String describe(int regionTag) {
        if (regionTag == Free.getTag()) {
            return "F";
        } else if (regionTag == Eden.getTag()) {
            return "E";
        } else if (regionTag == Survivor.getTag()) {
            return "S";
        } else if (regionTag == StartsHumongous.getTag()) {
            return "HS";
        } else if (regionTag == ContinuesHumongous.getTag()) {
            return "HC";
        } else if (regionTag == Old.getTag()) {
            return "O";
        } else if (regionTag == OpenImageHeap.getTag()) {
            return "OI";
        } else if (regionTag == ClosedImageHeap.getTag()) {
            return "CI";
        } else if (regionTag == OpenImageHeapStartsHumongous.getTag()) {
            return "OIHS";
        } else if (regionTag == OpenImageHeapContinuesHumongous.getTag()) {
            return "OIHC";
        } else if (regionTag == ClosedImageHeapStartsHumongous.getTag()) {
            return "CIHS";
        } else if (regionTag == ClosedImageHeapContinuesHumongous.getTag()) {
            return "CIHC";
        } else {
            return "?";
        }
    }
}
