/*
 * Packs image heap objects into a list of contiguous, region-sized chunks starting at the image
 * heap's offset in the address space. Objects larger than a region get a starts-humongous region
 * plus continues-humongous regions. Smaller ones go first-fit into non-humongous regions from
 * firstSearchIndex on, or into a new region. alignPartition pads the end of each partition and
 * moves firstSearchIndex, so the next partition can share at most the previous one's last region
 * and partitions stay in address order. setRegionKind must be called before any layout, since the
 * region types start unset.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.image.ImageHeap;
import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.enterprise.gc.g1.GCOptions;
import com.oracle.svm.enterprise.gc.g1.GcRuntime;
import com.oracle.svm.enterprise.gc.g1.ImageHeapInfo;
import com.oracle.svm.enterprise.gc.g1.RegionType;

import java.util.ArrayList;

import jdk.graal.compiler.core.common.NumUtil;

public class HeapRegionLayout {

    private final int regionSize;
    private final ArrayList<HeapRegion> regions;
    private RegionType currentType;
    private RegionType startsHumongousType;
    private RegionType continuesHumongousType;
    /**
     * Index of the first region that regular objects may go into; regions before it belong to
     * earlier partitions and are closed.
     */
    private int firstSearchIndex;

    public HeapRegionLayout() {
        this.regionSize = GCOptions.G1HeapRegionSize.getValue();
        this.regions = new ArrayList<>();
        this.firstSearchIndex = 0;
    }

    public void setRegionKind(RegionType regionKind) {
        if (regionKind == RegionType.ClosedImageHeap) {
            this.currentType = RegionType.ClosedImageHeap;
            this.startsHumongousType = RegionType.ClosedImageHeapStartsHumongous;
            this.continuesHumongousType = RegionType.ClosedImageHeapContinuesHumongous;
        } else {
            assert regionKind == RegionType.OpenImageHeap;
            this.currentType = RegionType.OpenImageHeap;
            this.startsHumongousType = RegionType.OpenImageHeapStartsHumongous;
            this.continuesHumongousType = RegionType.OpenImageHeapContinuesHumongous;
        }
    }

    /**
     * The sort is in place, so the partition's own list keeps this order.
     */
    public void layoutPartition(HeapPartition partition, HeapObjectSizeComparator comparator) {
        ArrayList<ImageHeapObject> objects = partition.getObjects();
        objects.sort(comparator);

        for (ImageHeapObject obj : objects) {
            addObject(obj);
        }
    }

    public void addObject(ImageHeapObject obj) {
        if (obj.getSize() > regionSize) {
            addHumongousObject(obj);
        } else {
            addRegularObject(obj);
        }
    }

    private void addHumongousObject(ImageHeapObject obj) {
        HeapRegion region = new HeapRegion(startsHumongousType, nextRegionOffset());
        region.allocate(obj);
        regions.add(region);

        // The remainder past the first region is split into continues-humongous regions; since obj
        // is strictly larger than a region, at least one follows. A 2.5 MiB object with 1 MiB
        // regions uses three regions, with 1, 1 and 0.5 MiB used.
        long size = obj.getSize() - regionSize;
        do {
            int occupiedBytes = size > regionSize ? regionSize : NumUtil.safeToInt(size);
            region = new HeapRegion(continuesHumongousType, nextRegionOffset());
            region.addUsedBytes(occupiedBytes);
            regions.add(region);
            size -= occupiedBytes;
        } while (size > 0);
    }

    /**
     * First fit: the earliest non-humongous region at or after firstSearchIndex with enough free
     * bytes is used, otherwise a new region of the current kind.
     */
    private void addRegularObject(ImageHeapObject obj) {
        for (int i = firstSearchIndex; i < regions.size(); i++) {
            HeapRegion candidate = regions.get(i);
            if (!candidate.getType().isHumongous() && candidate.getFreeBytes() >= obj.getSize()) {
                assert candidate.getType() == currentType;
                candidate.allocate(obj);
                return;
            }
        }

        HeapRegion region = new HeapRegion(currentType, nextRegionOffset());
        region.allocate(obj);
        regions.add(region);
    }

    /**
     * Pads the last region so the next partition's first object starts on an alignment boundary,
     * and sets firstSearchIndex so that the partition continues in that region or starts a new
     * one. Alignment equal to the region size, or a humongous last region, always forces a new
     * region.
     */
    public void alignPartition(ImageHeap imageHeap, HeapPartition partition, int alignment) {
        assert alignment <= this.regionSize;
        assert regionSize % alignment == 0 : "we assume that region starts are always aligned";
        assert alignment % ConfigurationValues.getObjectLayout().getAlignment() == 0 : "alignment must be a multiple of the object alignment";

        HeapRegion region = regions.get(regions.size() - 1);
        if (alignment == regionSize || region.getType().isHumongous()) {
            // start a new region
            firstSearchIndex = regions.size();
            return;
        }

        // For example, 1004 used bytes with alignment 8 give 4 bytes of padding; with no padding
        // the last region is simply shared.
        int paddingSize = NumUtil.roundUp(region.getUsedBytes(), alignment) - region.getUsedBytes();
        firstSearchIndex = regions.size() - 1;
        if (paddingSize > 0) {
            ImageHeapObject filler = imageHeap.addFillerObject(paddingSize);
            if (filler == null && region.getFreeBytes() >= paddingSize + alignment) {
                // No filler object fits into the padding, so pad up to the next alignment
                // boundary instead.
                filler = imageHeap.addFillerObject(paddingSize + alignment);
            }
            if (filler == null) {
                /*
                 * Alignment padding does not fit into current region. It will have to fit into the
                 * next region instead.
                 */
                assert regionSize - region.getUsedBytes() < 2 * alignment;
                // The next partition then starts in a new region, whose start is aligned because
                // the region size is a multiple of the alignment.
                firstSearchIndex = regions.size();
            } else {
                firstSearchIndex = regions.size() - 1;
                partition.addObject(filler);
                region.allocate(filler);
                assert (filler.getOffset() + filler.getSize()) % alignment == 0;
            }
        }
    }

    /**
     * Region i starts at base + i * regionSize, so with 1 MiB regions and three regions placed,
     * the next one starts 3 MiB past the image heap base.
     */
    private long nextRegionOffset() {
        return (long) regions.size() * regionSize + GcRuntime.get().getImageHeapOffsetInAddressSpace();
    }

    /**
     * Writes each region's type and remaining free bytes at its index; the arrays sized in
     * createImageHeapInfo leave room for every region.
     */
    public void fillRegionInfo(ImageHeapInfo imageHeapInfo) {
        for (int i = 0; i < regions.size(); i++) {
            HeapRegion region = regions.get(i);
            imageHeapInfo.setRegion(i, region.getType(), region.getFreeBytes());
        }
    }

    public int getRegionCount() {
        return regions.size();
    }

    public long getSize() {
        // All regions but the last count as full, plus the last one's used bytes: three regions
        // with 4096 bytes used in the last give 2 MiB + 4096.
        return (long) Math.max(0, regions.size() - 1) * regionSize + regions.get(regions.size() - 1).getUsedBytes();
    }

    /**
     * Counts starts-humongous regions, one per humongous object.
     */
    public int countHumongousRegions() {
        int result = 0;
        for (HeapRegion region : regions) {
            if (region.getType().isStartsHumongous()) {
                ++result;
            }
        }
        return result;
    }
}
