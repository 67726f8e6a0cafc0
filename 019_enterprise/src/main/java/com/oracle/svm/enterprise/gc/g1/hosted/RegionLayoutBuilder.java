package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.image.ImageHeap;
import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.enterprise.gc.g1.G1ImageHeapInfo;
import com.oracle.svm.enterprise.gc.g1.G1Options;
import com.oracle.svm.enterprise.gc.g1.G1RegionType;

import java.util.ArrayList;

import jdk.graal.compiler.core.common.NumUtil;

/**
 * Lays out image heap objects in G1 regions. A region holds either regular objects or a part of a
 * single humongous object that spans several regions. Regions follow each other without gaps,
 * starting at offset 0.
 */
public class RegionLayoutBuilder {
    /**
     * The region size is read once, so every region has the same size, taken from
     * G1HeapRegionSize.
     */
    private final int regionSize;
    private final ArrayList<HeapRegion> regions;
    private G1RegionType currentKind;
    private G1RegionType startsHumongousKind;
    private G1RegionType continuesHumongousKind;
    /**
     * Regions before this index are never considered for normal objects again, which keeps
     * partitions from mixing after an alignment.
     */
    private int firstCandidateIndex;

    /**
     * Constructs a builder for G1 heap regions in the image heap.
     */
    public RegionLayoutBuilder() {
        regionSize = G1Options.G1HeapRegionSize.getValue();
        regions = new ArrayList<>();
        firstCandidateIndex = 0;
    }

    /**
     * Any kind other than ClosedArchive must be OpenArchive; this selects the matching humongous
     * kinds.
     */
    public void setRegionKinds(G1RegionType regionKind) {
        if (regionKind == G1RegionType.ClosedArchive) {
            this.currentKind = G1RegionType.ClosedArchive;
            this.startsHumongousKind = G1RegionType.ClosedArchiveStartsHumongous;
            this.continuesHumongousKind = G1RegionType.ClosedArchiveContinuesHumongous;
        } else {
            assert regionKind == G1RegionType.OpenArchive;
            this.currentKind = G1RegionType.OpenArchive;
            this.startsHumongousKind = G1RegionType.OpenArchiveStartsHumongous;
            this.continuesHumongousKind = G1RegionType.OpenArchiveContinuesHumongous;
        }
    }

    /**
     * This sorts the partition's own list in place, so the later partition object order is the
     * placement order.
     */
    public void placeSorted(GCHeapPartition partition, HeapObjectSizeComparator comparator) {
        ArrayList<ImageHeapObject> l = partition.getObjects();
        l.sort(comparator);
        for (ImageHeapObject obj : l) {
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

    /**
     * A humongous object always starts a new region at the end, even when earlier regions have
     * free space.
     */
    private void placeHumongous(ImageHeapObject obj) {
        HeapRegion humongousRegion = new HeapRegion(startsHumongousKind, nextRegionOffset());
        humongousRegion.placeObject(obj);
        regions.add(humongousRegion);

        // Example with 1 MiB regions: a 2.5 MiB object uses a starts region plus continuation
        // regions of 1 MiB and 0.5 MiB.
        long remaining = obj.getSize() - regionSize;
        do {
            int advance = remaining > regionSize ? regionSize : NumUtil.safeToInt(remaining);
            HeapRegion humongousContRegion = new HeapRegion(continuesHumongousKind, nextRegionOffset());
            humongousContRegion.advance(advance);
            regions.add(humongousContRegion);
            remaining -= advance;
        } while(remaining > 0);
    }

    /**
     * The search is first fit; later regions can still take small objects after a large object has
     * opened a new region.
     */
    private void placeNormal(ImageHeapObject obj) {
        // First, try to place object inside one of the pre-existing regions.
        for (int i = firstCandidateIndex; i < regions.size(); i++) {
            HeapRegion region = regions.get(i);
            if (region.getRegionKind().isHumongous()) {
                // skip humongous regions
            } else if (region.getFreeBytes() >= obj.getSize()) {
                // Regions at or after firstCandidateIndex that are not humongous were all created
                // with the current kind.
                assert region.getRegionKind() == currentKind;
                region.placeObject(obj);
                return;
            }
        }

        // Otherwise, start a new region.
        HeapRegion region = new HeapRegion(currentKind, nextRegionOffset());
        region.placeObject(obj);
        regions.add(region);
    }

    public void alignWithFiller(ImageHeap heap, GCHeapPartition partition, int alignment) {
        // The alignment must divide the region size.
        // This avoids the need for splitting filler objects across regions.
        assert alignment <= regionSize;
        // Because regions start aligned, rounding up the used bytes within the last region gives
        // an absolute aligned offset.
        assert regionSize % alignment == 0 : "we assume that region starts are always aligned";
        assert alignment == 1 || alignment % ConfigurationValues.getObjectLayout().getAlignment() == 0 : "alignment must be a multiple of the object alignment";
        assert alignment == 1 || alignment > ConfigurationValues.getObjectLayout().getMinImageHeapObjectSize() : "filler object is too large for alignment";

        // This requires at least one region to exist; an empty heap would fail here.
        HeapRegion lastRegion = regions.get(regions.size() - 1);
        // When the alignment equals the region size, a fresh region is already aligned, so no
        // filler is needed.
        if (alignment != regionSize && !lastRegion.getRegionKind().isHumongous()) {
            int currentSizeIntoRegion = lastRegion.getUsedBytes();
            // Example: with 100 bytes used and an alignment of 64, 28 bytes of filler are missing.
            int missingBytes = NumUtil.roundUp(currentSizeIntoRegion, alignment) - currentSizeIntoRegion;
            if (missingBytes > 0) {
                // First, try to add a filler in the same region.
                ImageHeapObject fillerObj = heap.addFillerObject(missingBytes);
                // A filler of the exact gap may be impossible, for example when the gap is smaller
                // than the minimum object size.
                if (fillerObj == null && currentSizeIntoRegion + missingBytes + alignment <= regionSize) {
                    // No filler of that size is possible.
                    // Add one that includes enough bytes to reach the next aligned offset.
                    fillerObj = heap.addFillerObject(missingBytes + alignment);
                }
                if (fillerObj == null) {
                    // Still no filler; the rest of the region is too small.
                    assert regionSize - currentSizeIntoRegion < 2 * alignment;
                    // Don't reuse this tail region; start at the beginning of a fresh one.
                    firstCandidateIndex = regions.size();
                } else {
                    // Add the filler to the current region.
                    // Only the last region may still take further objects.
                    firstCandidateIndex = regions.size() - 1;
                    partition.addObject(fillerObj);
                    lastRegion.placeObject(fillerObj);
                    assert (fillerObj.getOffset() + fillerObj.getSize()) % alignment == 0;
                }
            } else {
                // Already aligned: only the last region may still take further objects.
                firstCandidateIndex = regions.size() - 1;
            }
        } else {
            // Aligned to a whole region or ending in a humongous region: continue in a fresh region.
            firstCandidateIndex = regions.size();
        }
    }

    /**
     * Each new region is appended directly after the previous one, so there are no gaps.
     */
    private long nextRegionOffset() {
        return (long)regions.size() * regionSize;
    }

    /**
     * Passes the kind and the free bytes of each region to the heap info.
     */
    public void fillInfo(G1ImageHeapInfo heapInfo) {
        for (int i = 0; i < regions.size(); i++) {
            HeapRegion region = regions.get(i);
            heapInfo.setRegionInfo(i, region.getRegionKind(), region.getFreeBytes());
        }
    }

    public int regionCount() {
        return regions.size();
    }

    /**
     * Returns the (hypothetical) correct size. Unused bytes in the last region are excluded.
     */
    public long getSize() {
        // Only the used bytes of the last region count. For example, 3 regions of 1 MiB with 10
        // used bytes in the last give 2 MiB plus 10.
        return (long)(Math.max(0, regions.size() - 1)) * regionSize + regions.get(regions.size() - 1).getUsedBytes();
    }

    public int countSpecialRegions() {
        int count = 0;
        for (HeapRegion region : regions) {
            if (region.getRegionKind().isSpecial()) {
                count++;
            }
        }
        return count;
    }
}
