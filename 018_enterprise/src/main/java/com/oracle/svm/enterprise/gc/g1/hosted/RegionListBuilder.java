package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.image.ImageHeap;
import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.enterprise.gc.g1.G1Registrations;
import com.oracle.svm.enterprise.gc.g1.ImageHeapInfo;
import com.oracle.svm.enterprise.gc.g1.RegionType;

import java.util.ArrayList;

import jdk.graal.compiler.core.common.NumUtil;

/**
 * Builds the ordered list of G1 regions. Region i always starts at i * regionSize.
 */
public class RegionListBuilder {

    private final int regionSize;

    private final ArrayList<RegionFiller> r;

    private RegionType regionKind;
    private RegionType startsHumongousKind;
    private RegionType continuesHumongousKind;

    /**
     * Regions before this index are closed to small objects, which keeps partitions separated
     * after alignLastRegion.
     */
    private int searchStartIndex;

    public RegionListBuilder() {
        this.regionSize = G1Registrations.G1HeapRegionSize.getValue();
        this.r = new ArrayList<>();
        this.searchStartIndex = 0;
    }

    /**
     * Sets the kinds for regions created from now on; earlier regions keep their kind.
     */
    public void setRegionKinds(RegionType startingRegionKind) {
        if (startingRegionKind == RegionType.ClosedArchive) {
            this.regionKind = RegionType.ClosedArchive;
            this.startsHumongousKind = RegionType.ClosedArchiveStartsHumongous;
            this.continuesHumongousKind = RegionType.ClosedArchiveContinuesHumongous;
        } else {
            assert startingRegionKind == RegionType.OpenArchive;
            this.regionKind = RegionType.OpenArchive;
            this.startsHumongousKind = RegionType.OpenArchiveStartsHumongous;
            this.continuesHumongousKind = RegionType.OpenArchiveContinuesHumongous;
        }
    }

    public void addPartitionObjects(HeapPartitionImpl partition, ObjectSizeComparator comparator) {
        ArrayList<ImageHeapObject> p = partition.getObjects();
        // Sorts the partition's own list in place, so its object order changes as well.
        p.sort(comparator);
        for (ImageHeapObject obj : p) {
            addObject(obj);
        }
    }

    public void addObject(ImageHeapObject o) {
        if (o.getSize() > regionSize) {
            addHumongousObject(o);
        } else {
            addSmallObject(o);
        }
    }

    /**
     * The first region holds the object start and one region's worth of bytes; continuation
     * regions take the rest, with the last one possibly partly used.
     */
    private void addHumongousObject(ImageHeapObject o) {
        // Each humongous object starts at a fresh region
        RegionFiller reg1 = new RegionFiller(startsHumongousKind, nextRegionOffset());
        reg1.placeObject(o);
        r.add(reg1);

        // Fill full regions for the remaining data
        long bytesLeft = o.getSize() - regionSize;
        // Runs at least once, which is correct because this path is only taken when size exceeds
        // regionSize, so bytesLeft is positive.
        do {
            int regBytes = bytesLeft > regionSize ? regionSize : NumUtil.safeToInt(bytesLeft);

            RegionFiller regN = new RegionFiller(continuesHumongousKind, nextRegionOffset());
            regN.allocate(regBytes);
            r.add(regN);

            bytesLeft -= regBytes;
        } while (bytesLeft > 0);
    }

    private void addSmallObject(ImageHeapObject o) {
        // Try to squeeze into an existing region first
        for (int regionIndex = searchStartIndex; regionIndex < r.size(); regionIndex++) {
            RegionFiller reg = r.get(regionIndex);

            if (!reg.getRegionKind().isHumongous() && reg.getFreeBytes() >= o.getSize()) {
                assert reg.getRegionKind() == regionKind;
                reg.placeObject(o);
                return;
            }
        }

        RegionFiller reg = new RegionFiller(regionKind, nextRegionOffset());
        reg.placeObject(o);
        r.add(reg);
    }

    public void alignLastRegion(ImageHeap heap, HeapPartitionImpl partition, final int pageSize) {
        assert pageSize <= regionSize;
        // Region starts are multiples of regionSize, so they are also page aligned.
        assert regionSize % pageSize == 0 : "we assume that region starts are always aligned";

        // If possible, align the next object to a new region.
        // Otherwise, try to align the next object by inserting a filler object into the
        // current region.
        // If the filler object would be too large, try a full page (maybe the filler
        // object itself is already aligned).
        // If it is still too large, we must accept that the next object is unaligned.

        assert pageSize == 1 || pageSize % ConfigurationValues.getObjectLayout().getAlignment() == 0 : "alignment must be a multiple of the object alignment";
        assert pageSize == 1 || pageSize > ConfigurationValues.getObjectLayout().getMinimumObjectSize() : "filler object is too large for alignment";

        RegionFiller reg = r.get(r.size() - 1);
        // Page size equal to region size means the next object must start in a new region, so all
        // current regions are closed.
        if (pageSize == regionSize || reg.getRegionKind().isHumongous()) {
            // either we cannot accommodate the page size or we have reached a humongous region
            // where nothing can be squeezed in
            searchStartIndex = r.size();
            return;
        }

        int frontier = reg.getUsedBytes();

        // Check if the next object would need alignment
        final int nextOffset = NumUtil.roundUp(frontier, pageSize);
        int alignmentGap = nextOffset - frontier;
        if (alignmentGap == 0) {
            // the next free byte is already page-aligned. No padding needed.
            searchStartIndex = r.size() - 1;
            return;
        }

        // Try to allocate the shortest possible filler object
        ImageHeapObject filler = heap.addFillerObject(alignmentGap);
        if (filler == null && nextOffset + pageSize <= regionSize) {
            // Try again with a bigger alignment gap
            filler = heap.addFillerObject(alignmentGap + pageSize);
        }
        if (filler == null) {
            // Only possible when less than two pages remain in the region; the next object then
            // goes to a new, aligned region.
            assert regionSize - frontier < 2 * pageSize;
            // Accept that we do not get alignment
            searchStartIndex = r.size();
            return;
        }

        // Only the last region stays open, so later objects can continue after the filler.
        searchStartIndex = r.size() - 1;
        partition.addObject(filler);
        reg.placeObject(filler);
        assert (filler.getOffset() + filler.getSize()) % pageSize == 0;
    }

    private long nextRegionOffset() {
        // Offsets are contiguous, so region n starts at n * regionSize.
        return r.size() * regionSize;
    }

    public void fillImageHeapInfo(ImageHeapInfo info) {
        for (int i = 0; i < r.size(); i++) {
            RegionFiller reg = r.get(i);
            info.setRegionInfo(i, reg.getRegionKind(), reg.getFreeBytes());
        }
    }

    public int getRegionCount() {
        return r.size();
    }

    public long getSize() {
        // Full regions before the last one plus the used part of the last one. An empty list
        // throws because r.get(-1) is out of range.
        return Math.max(0, r.size() - 1) * regionSize + r.get(r.size() - 1).getUsedBytes();
    }

    /**
     * Only archive region kinds are counted as pinned.
     */
    public int countPinnedRegions() {
        int result = 0;
        for (RegionFiller reg : r) {
            if (reg.getRegionKind().isArchive()) {
                result += 1;
            }
        }
        return result;
    }
}
