/*
 * Packs objects into consecutive regions of G1HeapRegionSize bytes; region i starts at the image
 * heap offset plus i times the region size. Small objects go first-fit from nextCandidate, while
 * humongous objects always get fresh regions. Callers must call setRegionType before placing and
 * alignPartition after each partition, which advances nextCandidate so a later partition does not
 * fill earlier regions. getSize, exportRegions and countPinnedRegions read the result.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.image.ImageHeap;
import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.enterprise.gc.g1.GCOptions;
import com.oracle.svm.enterprise.gc.g1.GcRuntime;
import com.oracle.svm.enterprise.gc.g1.HeapRegionTable;
import com.oracle.svm.enterprise.gc.g1.RegionType;

import java.util.ArrayList;

import jdk.graal.compiler.core.common.NumUtil;

public class HeapRegionLayoutBuilder {
    private final ImageHeap heap;
    private final int regionSize = (Integer) GCOptions.G1HeapRegionSize.getValue();
    private final ArrayList<HeapRegion> regions = new ArrayList<>();
    /**
     * Index of the first region placeNormal may search; regions before it belong to finished
     * partitions.
     */
    private int nextCandidate;
    private RegionType regionType;
    /**
     * The humongous types follow the current region type.
     */
    private RegionType startsHumongousType;
    private RegionType continuesHumongousType;

    public HeapRegionLayoutBuilder(ImageHeap heap) {
        this.heap = heap;
    }

    public void setRegionType(RegionType type) {
        if (type == RegionType.ClosedImageHeap) {
            this.regionType = RegionType.ClosedImageHeap;
            this.startsHumongousType = RegionType.ClosedImageHeapStartsHumongous;
            this.continuesHumongousType = RegionType.ClosedImageHeapContinuesHumongous;
        } else {
            assert type == RegionType.OpenImageHeap;
            this.regionType = RegionType.OpenImageHeap;
            this.startsHumongousType = RegionType.OpenImageHeapStartsHumongous;
            this.continuesHumongousType = RegionType.OpenImageHeapContinuesHumongous;
        }
    }

    public void placeSorted(HeapPartition partition, HeapObjectComparator sorter) {
        ArrayList<ImageHeapObject> objects = partition.getObjects();
        objects.sort(sorter);
        for (ImageHeapObject obj : objects) {
            place(obj);
        }
    }

    public void place(ImageHeapObject obj) {
        if (obj.getSize() > regionSize) {
            placeHumongous(obj);
        } else {
            placeNormal(obj);
        }
    }

    private void placeHumongous(ImageHeapObject obj) {
        // A humongous object always starts a new region, even if the last region has room.
        HeapRegion startsHumongous = new HeapRegion(this.startsHumongousType, newRegionOffset());
        startsHumongous.place(obj);
        regions.add(startsHumongous);

        // Example: with 1 MiB regions, a 2.5 MiB object leaves 1.5 MiB, giving continuations of 1
        // MiB and 0.5 MiB, three regions in all. The object exceeds one region, so there is always
        // at least one continuation.
        long remainingBytes = obj.getSize() - regionSize;
        do {
            int chunkSize = remainingBytes > regionSize ? regionSize : NumUtil.safeToInt(remainingBytes);
            HeapRegion continuationRegion = new HeapRegion(continuesHumongousType, newRegionOffset());
            continuationRegion.allocate(chunkSize);
            regions.add(continuationRegion);
            remainingBytes -= chunkSize;
        } while (remainingBytes > 0);
    }

    private void placeNormal(ImageHeapObject obj) {
        // First fit. Humongous regions are skipped because their free bytes are only the tail
        // after an object.
        for (int i = nextCandidate; i < regions.size(); i++) {
            HeapRegion region = regions.get(i);
            if (region.getType().isHumongous()) {
                continue;
            }
            if (region.getFreeBytes() >= obj.getSize()) {
                assert region.getType() == regionType;
                region.place(obj);
                return;
            }
        }
        // No region from nextCandidate on has room, so a region is appended.
        HeapRegion region = new HeapRegion(regionType, newRegionOffset());
        region.place(obj);
        regions.add(region);
    }

    /**
     * Make sure that the next object placed in this partition will be aligned to {@code alignment}.
     */
    public void alignPartition(HeapPartition partition, int alignment) {
        // regions.getLast throws NoSuchElementException when no region exists yet.
        padToAlignment(partition, alignment);
        assert nextCandidate == regions.size() || (nextCandidate == regions.size() - 1 && (regions.getLast().getUsedBytes() % alignment) == 0);
    }

    private void padToAlignment(HeapPartition partition, int alignment) {
        assert alignment > 0 && alignment <= regionSize;
        assert (regionSize % alignment) == 0 : "we assume that region starts are always aligned";
        assert (alignment % ConfigurationValues.getObjectLayout().getAlignment()) == 0 : "alignment must be a multiple of the object alignment";

        /* Addresses of subsequent regions are always aligned, no padding needed for humongous. */
        HeapRegion lastRegion = regions.getLast();
        // For whole-region alignment, or after a humongous object, the next object opens a new
        // region, which is already aligned.
        if (alignment == regionSize || lastRegion.getType().isHumongous()) {
            nextCandidate = regions.size();
            return;
        }

        int usedBytes = lastRegion.getUsedBytes();
        int freeSpace = lastRegion.getFreeBytes();
        // Example: 1000 used bytes with alignment 16 round up to 1008, giving a padding of 8.
        int padding = (NumUtil.roundUp(usedBytes, alignment)) - usedBytes;
        if (padding == 0) {
            nextCandidate = regions.size() - 1;
            return;
        }

        if (padding < freeSpace) {
            // addFillerObject can return null. A filler one alignment step larger is then tried;
            // it still ends aligned.
            ImageHeapObject filler = heap.addFillerObject(padding);
            if (filler == null) {
                int padding2 = padding + alignment;
                if (padding2 < freeSpace) {
                    filler = heap.addFillerObject(padding2);
                }
            }
            if (filler != null) {
                partition.addObject(filler);
                lastRegion.place(filler);
                assert ((filler.getOffset() + filler.getSize()) % alignment) == 0;
                nextCandidate = regions.size() - 1;
                return;
            }
        }
        // Without a filler, the region's tail stays free and the next object opens a new region.
        assert (freeSpace < 2 * alignment);
        nextCandidate = regions.size();
    }

    private long newRegionOffset() {
        // Offsets depend only on the region count, so regions are contiguous and region-aligned
        // relative to the heap offset.
        return (long) regions.size() * regionSize + GcRuntime.get().getImageHeapOffsetInAddressSpace();
    }

    public void exportRegions(HeapRegionTable regionTable) {
        for (int i = 0; i < regions.size(); i++) {
            HeapRegion region = regions.get(i);
            // Table index i corresponds to the i-th region in address order.
            regionTable.setRegion(i, region.getType(), region.getFreeBytes());
        }
    }

    public int getRegionCount() {
        return regions.size();
    }

    public long getSize() {
        // Counts every region but the last in full, plus the used bytes of the last. Three 1 MiB
        // regions with 4096 bytes used in the last give 2 MiB + 4096.
        return (long) Math.max(0, regions.size() - 1) * regionSize + regions.getLast().getUsedBytes();
    }

    public int countPinnedRegions() {
        int numPinnedRegions = 0;
        for (HeapRegion region : regions) {
            // Whether a region is pinned depends only on its type.
            if (region.getType().isPinned()) {
                ++numPinnedRegions;
            }
        }
        return numPinnedRegions;
    }
}
