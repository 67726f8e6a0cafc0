/*
 * Tracks one fixed-size region during layout: its type, absolute start offset and the bytes used
 * so far. Each placement puts an object at the current fill point and advances it.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.enterprise.gc.g1.GCOptions;
import com.oracle.svm.enterprise.gc.g1.RegionType;

import jdk.graal.compiler.core.common.NumUtil;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public class HeapRegion {
    private final RegionType type;
    private final long startOffset;
    private int usedBytes;

    public HeapRegion(RegionType type, long startOffset) {
        this.type = type;
        this.startOffset = startOffset;
        this.usedBytes = 0;
    }

    public void place(ImageHeapObject obj) {
        // The offset is set before allocating, so the object begins exactly where the used bytes
        // ended.
        obj.setOffsetInPartition(startOffset + usedBytes);
        int regionSize = (Integer) GCOptions.G1HeapRegionSize.getValue();
        assert obj.getSize() <= regionSize || this.type.isHumongous() : obj; // only humongous regions hold objects larger than a region
        // A humongous object charges only this region's full size; HeapRegionLayoutBuilder charges
        // the rest to continuation regions. With 1 MiB regions, a 2.5 MiB object uses 1 MiB here.
        int allocatedBytes = obj.getSize() > regionSize ? regionSize : NumUtil.safeToInt(obj.getSize());
        allocate(allocatedBytes);
    }

    public RegionType getType() {
        return type;
    }

    public void allocate(int size) {
        // Usage may never exceed the region size (asserted).
        assert size > 0 && (usedBytes + size) <= (Integer) GCOptions.G1HeapRegionSize.getValue() : size;
        usedBytes += size;
    }

    public int getUsedBytes() {
        return usedBytes;
    }

    /**
     * Recomputed from the option on each call.
     */
    public int getFreeBytes() {
        return (Integer) GCOptions.G1HeapRegionSize.getValue() - usedBytes;
    }
}
