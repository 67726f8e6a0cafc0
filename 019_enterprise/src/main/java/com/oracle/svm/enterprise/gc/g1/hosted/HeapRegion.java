package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.enterprise.gc.g1.G1Options;
import com.oracle.svm.enterprise.gc.g1.G1RegionType;

import jdk.graal.compiler.core.common.NumUtil;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Tracks the kind, the start offset and the used bytes of one G1 region while the image heap is
 * laid out.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public class HeapRegion {
    /**
     * Regions are not stored with an index; their position follows from startOffset, which is a
     * multiple of the region size.
     */
    private final G1RegionType regionKind;
    private final long startOffset;
    private int usedBytes;

    public HeapRegion(G1RegionType regionKind, long startOffset){
        this.regionKind = regionKind;
        this.startOffset = startOffset;
        this.usedBytes = 0;
    }

    /**
     * The object's offset is absolute in the image heap because startOffset already includes the
     * region base.
     */
    public void placeObject(ImageHeapObject obj) {
        int regionSize = G1Options.G1HeapRegionSize.getValue();
        // Only a humongous region may receive an object larger than one region.
        assert obj.getSize() <= regionSize || regionKind.isHumongous();
        obj.setOffsetInPartition(startOffset + usedBytes);
        // A humongous object fills this region; the rest is counted in continuation regions.
        advance(obj.getSize() > regionSize ? regionSize : NumUtil.safeToInt(obj.getSize()));
    }

    public G1RegionType getRegionKind() {
        return regionKind;
    }

    /**
     * Bytes must be positive, and the region may never be filled past the region size.
     */
    public void advance(int bytes) {
        assert bytes > 0 && usedBytes + bytes <= G1Options.G1HeapRegionSize.getValue();
        this.usedBytes += bytes;
    }

    public int getUsedBytes(){
        return usedBytes;
    }

    public int getFreeBytes(){
        return G1Options.G1HeapRegionSize.getValue() - usedBytes;
    }
}
