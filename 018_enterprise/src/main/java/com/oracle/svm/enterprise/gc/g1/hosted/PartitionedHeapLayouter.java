/*
 * Sorts image-heap objects into four partitions by mutability, references and relocatability, then
 * lays them out in G1-sized regions. The order is read-only, relocatable and writable as
 * closed-archive regions, then the open partition as open-archive regions. Every
 * assignObjectToPartition call must happen before layout, because layout sorts and places each
 * partition's object list exactly once. After packing, layout adds region metadata arrays to the
 * heap and aligns the end. It then derives each partition's start and size from its objects' final
 * offsets.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.image.ImageHeap;
import com.oracle.svm.core.image.ImageHeapLayoutInfo;
import com.oracle.svm.core.image.ImageHeapLayouter;
import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.core.image.ImageHeapPartition;
import com.oracle.svm.enterprise.gc.g1.AllocationState;
import com.oracle.svm.enterprise.gc.g1.G1Registrations;
import com.oracle.svm.enterprise.gc.g1.ImageHeapInfo;
import com.oracle.svm.enterprise.gc.g1.RegionType;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public class PartitionedHeapLayouter implements ImageHeapLayouter {
    private final HeapPartitionImpl closedReadOnlyPartition;
    private final HeapPartitionImpl closedRelocatablePartition;
    private final HeapPartitionImpl closedWritablePartition;
    private final HeapPartitionImpl openPartition;
    /**
     * Holds the same four objects as the fields, in layout order; getPartitions hands out this
     * array itself.
     */
    private final HeapPartitionImpl[] partitions;

    public PartitionedHeapLayouter() {
        // With assertions on, construction fails unless isolates are spawned.
        assert SubstrateOptions.SpawnIsolates.getValue();
        closedReadOnlyPartition = new HeapPartitionImpl("closedArchiveReadOnly");
        closedRelocatablePartition = new HeapPartitionImpl("closedArchiveRelocatable");
        closedWritablePartition = new HeapPartitionImpl("closedArchiveWritable");
        openPartition = new HeapPartitionImpl("openArchive");
        partitions = new HeapPartitionImpl[] { closedReadOnlyPartition, closedRelocatablePartition, closedWritablePartition, openPartition };
    }

    @Override
    public ImageHeapPartition[] getPartitions() {
        return partitions;
    }

    @Override
    public void assignObjectToPartition(final ImageHeapObject info, final boolean immutable, final boolean references, final boolean relocatable) {
        selectPartition(immutable, references, relocatable).addObject(info);
    }

    /**
     * Immutable objects go to relocatable or read-only, ignoring references. Mutable objects must
     * not be relocatable; they go to the open partition if they hold references, otherwise to
     * closed writable.
     */
    private HeapPartitionImpl selectPartition(boolean immutable, boolean references, boolean relocatable) {
        if (immutable) {
            if (relocatable) {
                return closedRelocatablePartition;
            }
            return closedReadOnlyPartition;
        }
        assert !relocatable;
        if (references) {
            return openPartition;
        }
        return closedWritablePartition;
    }

    @Override
    public ImageHeapLayoutInfo layout(ImageHeap imageHeap, int pageSize) {
        // Layout assumes no null region precedes the image heap, so offsets start at 0.
        assert AllocationState.get().getImageHeapNullRegionSize() == 0;
        final int regionSize = G1Registrations.G1HeapRegionSize.getValue();
        // Using the region size as threshold splits humongous objects (spanning several regions)
        // from small ones; read-only and open place them first, relocatable and writable place
        // them last.
        ObjectSizeComparator largeFirst = new ObjectSizeComparator(regionSize, true);
        ObjectSizeComparator smallFirst = new ObjectSizeComparator(regionSize, false);

        RegionListBuilder regions = new RegionListBuilder();

        regions.setRegionKinds(RegionType.ClosedArchive);

        // ClosedArchive: ro objects
        regions.addPartitionObjects(closedReadOnlyPartition, largeFirst);
        // Page-aligning the end lets the relocatable partition start on a page boundary, which the
        // assert on closedArchiveRelocatableStart checks.
        regions.alignLastRegion(imageHeap, closedReadOnlyPartition, pageSize);

        // ClosedArchive: relocatable objects
        regions.addPartitionObjects(closedRelocatablePartition, smallFirst);
        regions.alignLastRegion(imageHeap, closedRelocatablePartition, pageSize);

        // ClosedArchive: writable objects
        regions.addPartitionObjects(closedWritablePartition, smallFirst);
        // Aligning to a whole region makes the open partition start in a fresh region, as the
        // assert on openArchiveZeroStart requires.
        regions.alignLastRegion(imageHeap, closedWritablePartition, regionSize);

        regions.setRegionKinds(RegionType.OpenArchive);

        // OpenArchive: writable objects
        regions.addPartitionObjects(openPartition, largeFirst);

        // Must run before the final alignment and fillImageHeapInfo, because it adds the metadata
        // arrays to the open partition and may open a new region.
        ImageHeapInfo ihi = buildImageHeapInfo(imageHeap, regions);

        regions.alignLastRegion(imageHeap, openPartition, regionSize);
        regions.fillImageHeapInfo(ihi);
        // Total used bytes: all regions but the last count in full, plus the last region's used
        // bytes.
        long pos = regions.getSize();

        // partition/section boundaries

        final long openArchiveEnd = pos;
        // Boundaries are found backwards from the end; an empty partition takes the previous
        // boundary and so gets size 0. Example: end 5000 and lowest open offset 4096 give an open
        // size of 904.
        pos = lowestObjectOffset(openPartition, pos);
        final long openArchiveZeroStart = pos;

        pos = lowestObjectOffset(closedWritablePartition, pos);
        final long closedArchiveWritableStart = pos;

        openPartition.setSize(openArchiveEnd - openArchiveZeroStart);
        closedWritablePartition.setSize(openArchiveZeroStart - closedArchiveWritableStart);

        pos = lowestObjectOffset(closedRelocatablePartition, pos);
        final long closedArchiveRelocatableStart = pos;

        pos = lowestObjectOffset(closedReadOnlyPartition, pos);
        final long closedArchiveReadOnlyStart = pos;

        closedRelocatablePartition.setSize(closedArchiveWritableStart - closedArchiveRelocatableStart);
        closedReadOnlyPartition.setSize(closedArchiveRelocatableStart - closedArchiveReadOnlyStart);

        assert closedArchiveWritableStart % pageSize == 0;
        assert closedArchiveRelocatableStart % pageSize == 0;
        assert openArchiveZeroStart % regionSize == 0;

        // The writable range runs from closed-writable start to the heap end, covering the open
        // partition too; the relocatable range ends where writable begins.
        return new ImageHeapLayoutInfo(closedArchiveWritableStart, openArchiveEnd - closedArchiveWritableStart, closedArchiveRelocatableStart, closedArchiveWritableStart - closedArchiveRelocatableStart,
                        openArchiveEnd);
    }

    @Override
    public void writeMetadata(ByteBuffer buffer, long metadataPosition) {
        // nothing to do
    }

    /**
     * Sizes both arrays for the current region count plus one, since placing them can add at most
     * one more region. Archive regions count as pinned and the rest as movable.
     */
    private ImageHeapInfo buildImageHeapInfo(ImageHeap imageHeap, RegionListBuilder regions) {
        int regionCount = regions.getRegionCount();
        // one extra entry in case the metadata arrays themselves open a new region
        byte[] rs = new byte[regionCount + 1];
        int[] rt = new int[regionCount + 1];
        addObjectToPartition(imageHeap, rs, "heap metadata", openPartition, regions);
        addObjectToPartition(imageHeap, rt, "heap metadata", openPartition, regions);
        assert regions.getRegionCount() <= regionCount + 1;

        int pinned = regions.countPinnedRegions();
        int movable = regions.getRegionCount() - pinned;

        ImageHeapInfo ihi = AllocationState.getImageHeapInfo();
        ihi.initialize(pinned, movable, rs, rt, imageHeap.countDynamicHubs());
        return ihi;

    }

    /**
     * Appends the object straight to the region list without sorting, after registering it late
     * with the image heap.
     */
    private static ImageHeapObject addObjectToPartition(ImageHeap imageHeap, Object k, String reason, HeapPartitionImpl partition, RegionListBuilder regions) {
        ImageHeapObject o = imageHeap.addLateToImageHeap(k, reason);
        partition.addObject(o);
        regions.addObject(o);
        return o;
    }

    /**
     * Scans every object for the minimum offset; an empty partition returns defaultValue.
     */
    private static long lowestObjectOffset(final HeapPartitionImpl partition, long defaultValue) {
        final ArrayList<ImageHeapObject> objects = partition.getObjects();
        if (objects.isEmpty()) {
            return defaultValue;
        }
        long offset = Long.MAX_VALUE;
        for (final ImageHeapObject info : objects) {
            offset = Math.min(offset, info.getOffset());
        }
        return offset;
    }
}
