package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.enterprise.gc.g1.G1Registrations;
import com.oracle.svm.enterprise.gc.g1.RegionType;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * This class stores meta data and allocation state for a region during the
 * layout of the image heap during native image generation.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public class RegionFiller {

    private final RegionType regionKind;

    private final long baseOffset;
    private int usedBytes;

    public RegionFiller(RegionType regionKind, long baseOffset) {
        this.regionKind = regionKind;
        this.baseOffset = baseOffset;
        this.usedBytes = 0;
    }

    /**
     * Assigns the object the region's current frontier as its offset and charges its bytes to this
     * region, capped at one region.
     */
    public void placeObject(ImageHeapObject obj) {
        // Objects larger than a region are only allowed in humongous regions; this region
        // accounts for at most one region's worth of their bytes.
        final int regionSize = G1Registrations.G1HeapRegionSize.getValue();
        assert obj.getSize() <= regionSize || regionKind.isHumongous();

        // The offset is absolute within the heap layout, because baseOffset is the region's start,
        // e.g. region 2 with 1 MB regions starts at 2 MB.
        obj.setOffsetInPartition(baseOffset + usedBytes);

        allocate(obj.getSize() > regionSize ? regionSize : obj.getSize());
    }

    public RegionType getRegionKind() {
        return regionKind;
    }

    public void allocate(long nBytes) {
        // A region may be filled exactly to regionSize but never beyond it, and zero-byte
        // allocations are rejected.
        assert nBytes > 0 && (usedBytes + nBytes) <= G1Registrations.G1HeapRegionSize.getValue();
        usedBytes += nBytes;
    }

    public int getUsedBytes() {
        return usedBytes;
    }

    public int getFreeBytes() {
        return G1Registrations.G1HeapRegionSize.getValue() - usedBytes;
    }
}
