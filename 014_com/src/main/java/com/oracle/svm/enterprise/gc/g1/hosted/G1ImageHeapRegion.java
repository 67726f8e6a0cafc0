package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.enterprise.gc.g1.G1Options;
import com.oracle.svm.enterprise.gc.g1.G1RegionType;

import jdk.graal.compiler.core.common.NumUtil;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Represents a region in the image heap.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public class G1ImageHeapRegion {

    private final G1RegionType type;
    private final long startOffset;

    private int used;

    public G1ImageHeapRegion(G1RegionType type, long startOffset) {
        this.type = type;
        this.startOffset = startOffset;
        this.used = 0;
    }

    /**
     * Places the object at the current end of the region. Objects larger than a region (only
     * allowed in humongous regions) use up at most one region here.
     */
    public void allocate(final ImageHeapObject info) {
        // The offset is relative to the partition, so it is the region start plus the bytes
        // already placed here.
        info.setOffsetInPartition(startOffset + used);
        int regionSize = G1Options.G1HeapRegionSize.getValue();
        assert info.getSize() <= regionSize || type.isHumongous() : info;

        // A humongous object is charged one full region here; e.g. a 3 MiB object with 1 MiB
        // regions adds 1 MiB to used.
        int size = info.getSize() > regionSize ? regionSize : NumUtil.safeToInt(info.getSize());
        increaseUsed(size);
    }

    public G1RegionType getType() {
        return type;
    }

    public void increaseUsed(int size) {
        // Every increase must be positive and keep used within one region size.
        assert size > 0 && used + size <= G1Options.G1HeapRegionSize.getValue() : size;
        used += size;
    }

    public int getUsed() {
        return used;
    }

    public int getRemainingSpace() {
        // This is zero when the region is full and never negative while the assertion in
        // increaseUsed holds.
        return G1Options.G1HeapRegionSize.getValue() - used;
    }
}
