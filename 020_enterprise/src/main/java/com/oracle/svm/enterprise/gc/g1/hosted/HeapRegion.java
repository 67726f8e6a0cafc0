/*
 * Tracks one fixed-size region of the image heap: its type, absolute start offset and how many
 * bytes are used, handing out object offsets by bumping the used count.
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

    /**
     * Places obj at the current end of the used space; only humongous regions may take objects
     * larger than a region.
     */
    public void allocate(ImageHeapObject obj) {
        int regionSize = GCOptions.G1HeapRegionSize.getValue();
        assert obj.getSize() <= regionSize || type.isHumongous() : obj;

        obj.setOffsetInPartition(startOffset + usedBytes);

        /* A humongous object occupies its whole first region here; the rest goes to following regions. */
        int occupiedBytes = obj.getSize() > regionSize ? regionSize : NumUtil.safeToInt(obj.getSize());
        // For a 2.5 MiB object with 1 MiB regions this counts 1 MiB here, and HeapRegionLayout
        // adds continues-humongous regions for the remaining 1.5 MiB.
        addUsedBytes(occupiedBytes);
    }

    public RegionType getType() {
        return type;
    }

    public void addUsedBytes(int numBytes) {
        assert numBytes > 0 && usedBytes + numBytes <= GCOptions.G1HeapRegionSize.getValue() : numBytes;
        usedBytes += numBytes;
    }

    public int getUsedBytes() {
        return usedBytes;
    }

    public int getFreeBytes() {
        return GCOptions.G1HeapRegionSize.getValue() - usedBytes;
    }
}
