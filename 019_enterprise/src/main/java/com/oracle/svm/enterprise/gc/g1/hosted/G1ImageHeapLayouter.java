package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.image.ImageHeap;
import com.oracle.svm.core.image.ImageHeapLayoutInfo;
import com.oracle.svm.core.image.ImageHeapLayouter;
import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.core.image.ImageHeapPartition;
import com.oracle.svm.enterprise.gc.g1.G1Heap;
import com.oracle.svm.enterprise.gc.g1.G1ImageHeapInfo;
import com.oracle.svm.enterprise.gc.g1.G1Options;
import com.oracle.svm.enterprise.gc.g1.G1RegionType;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * This is an implementation of {@link ImageHeapLayouter} that arranges objects so that each region
 * contains either only normal objects or only huge objects; see {@link RegionLayoutBuilder} for
 * details.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public class G1ImageHeapLayouter implements ImageHeapLayouter {
    /**
     * Closed partitions come first in the image heap, in this field order, and the open archive
     * comes last.
     */
    private final GCHeapPartition closedReadOnlyPartition;
    private final GCHeapPartition closedRelocatablePartition;
    private final GCHeapPartition closedWritablePartition;
    private final GCHeapPartition openArchivePartition;
    private final GCHeapPartition[] partitions;

    /**
     * Only isolate-spawning images are supported, because the layout computes a relocatable
     * section that depends on it.
     */
    public G1ImageHeapLayouter() {
        assert SubstrateOptions.SpawnIsolates.getValue();

        closedReadOnlyPartition = new GCHeapPartition("closedArchiveReadOnly");
        closedRelocatablePartition = new GCHeapPartition("closedArchiveRelocatable");
        closedWritablePartition = new GCHeapPartition("closedArchiveWritable");
        openArchivePartition = new GCHeapPartition("openArchive");
        partitions = new GCHeapPartition[]{closedReadOnlyPartition, closedRelocatablePartition, closedWritablePartition, openArchivePartition};
    }

    public ImageHeapPartition[] getPartitions() {
        return partitions;
    }

    @Override
    public void assignObjectToPartition(ImageHeapObject info, boolean immutable, boolean references, boolean relocatable) {
        partitionFor(immutable, references, relocatable).addObject(info);
    }

    /**
     * Immutable objects with relocatable pointers go to their own closed partition. Mutable
     * objects are never relocatable. Mutable objects that hold references go to the open archive;
     * all other mutable objects go to the closed writable partition.
     */
    private GCHeapPartition partitionFor(boolean immutable, boolean references, boolean relocatable) {
        if (immutable) {
            return relocatable ? closedRelocatablePartition : closedReadOnlyPartition;
        } else {
            assert !relocatable;
            return references ? openArchivePartition : closedWritablePartition;
        }
    }

    @Override
    public ImageHeapLayoutInfo layout(ImageHeap heap, int pageSize) {
        // The layout starts at offset 0 with no null region, so region i starts at i times the
        // region size.
        assert G1Heap.get().getImageHeapNullRegionSize() == 0;
        int heapRegionSize = G1Options.G1HeapRegionSize.getValue();

        // In the read-only and open partitions, humongous objects go first so that normal objects
        // fill the last partial region. The other partitions place small objects first.
        HeapObjectSizeComparator largeFirst = new HeapObjectSizeComparator(heapRegionSize, true);
        HeapObjectSizeComparator smallFirst = new HeapObjectSizeComparator(heapRegionSize, false);

        RegionLayoutBuilder layoutBuilder = new RegionLayoutBuilder();
        layoutBuilder.setRegionKinds(G1RegionType.ClosedArchive);
        layoutBuilder.placeSorted(closedReadOnlyPartition, largeFirst);
        // Every closed partition is placed before the kind switches to OpenArchive, so all closed
        // regions precede the open ones.
        layoutBuilder.alignWithFiller(heap, closedReadOnlyPartition, pageSize); // align relocatable partition to the page size
        layoutBuilder.placeSorted(closedRelocatablePartition, smallFirst);
        layoutBuilder.alignWithFiller(heap, closedRelocatablePartition, pageSize); // align writable partition to the page size
        layoutBuilder.placeSorted(closedWritablePartition, smallFirst);
        // The open archive must start on a region boundary so that no region mixes closed and open
        // objects.
        layoutBuilder.alignWithFiller(heap, closedWritablePartition, heapRegionSize); // align open archive to region size

        layoutBuilder.setRegionKinds(G1RegionType.OpenArchive);
        layoutBuilder.placeSorted(openArchivePartition, largeFirst);

        // Add the metadata arrays to the open archive and set up the heap info.
        G1ImageHeapInfo heapInfo = fillHeapInfo(heap, layoutBuilder);
        // Align the end of the open archive to the region size.
        layoutBuilder.alignWithFiller(heap, openArchivePartition, heapRegionSize);

        // This runs after the final alignment, so the free bytes recorded for each region include
        // the filler.
        layoutBuilder.fillInfo(heapInfo);

        // Each partition starts at the smallest offset of its objects; an empty partition starts
        // where the following one starts.
        final long endOfImageHeap = layoutBuilder.getSize();
        // Starts are computed backwards from the end, so an empty partition collapses to zero size
        // at the start of its successor.
        long startOfOpenArchive = minOffset(openArchivePartition, endOfImageHeap);
        long startOfClosedWritable = minOffset(closedWritablePartition, startOfOpenArchive);
        long startOfClosedRelocatable = minOffset(closedRelocatablePartition, startOfClosedWritable);
        long startOfClosedReadOnly = minOffset(closedReadOnlyPartition, startOfClosedRelocatable);

        // Each partition's size is the distance to the start of the following one.
        openArchivePartition.setSize(endOfImageHeap - startOfOpenArchive);
        closedWritablePartition.setSize(startOfOpenArchive - startOfClosedWritable);
        closedRelocatablePartition.setSize(startOfClosedWritable - startOfClosedRelocatable);
        closedReadOnlyPartition.setSize(startOfClosedRelocatable - startOfClosedReadOnly);

        // The writable section covers both the closed writable partition and the open archive,
        // through to the end of the heap.
        final long writableBegin = startOfClosedWritable;
        final long writableSize = endOfImageHeap - writableBegin;
        final long relocatableBegin = startOfClosedRelocatable;
        final long relocatableSize = writableBegin - relocatableBegin;
        final long imageHeapSize = endOfImageHeap;

        // Ensure sections do not contain partial pages
        assert writableBegin % pageSize == 0;
        assert relocatableBegin % pageSize == 0;
        assert startOfOpenArchive % heapRegionSize == 0;

        return new ImageHeapLayoutInfo(writableBegin, writableSize, relocatableBegin, relocatableSize, imageHeapSize);
    }

    /**
     * The metadata arrays are sized before they are placed, yet they end up describing every
     * region, including any region that adding them created.
     */
    private G1ImageHeapInfo fillHeapInfo(ImageHeap heap, RegionLayoutBuilder layoutBuilder) {
        // The metadata arrays get one entry more than the current number of regions, because
        // adding them may need another region.
        int heapRegionCount = layoutBuilder.regionCount();
        // One spare entry is enough only if both arrays together need at most one new region; the
        // assert after placement checks this.
        int metadataRegionCount = heapRegionCount + 1;
        byte[] regionKinds = new byte[metadataRegionCount];
        int[] relativeRegionAddresses = new int[metadataRegionCount];

        // add the metadata objects (see G1ImageHeapInfo)
        addLateObject(heap, regionKinds, "heap metadata", openArchivePartition, layoutBuilder);
        addLateObject(heap, relativeRegionAddresses, "heap metadata", openArchivePartition, layoutBuilder);

        assert layoutBuilder.regionCount() <= metadataRegionCount;

        // Special regions are counted apart from the ordinary region count when the heap info is
        // initialised.
        int specialRegionCount = layoutBuilder.countSpecialRegions();
        int regionCount = layoutBuilder.regionCount() - specialRegionCount;
        G1ImageHeapInfo heapInfo = G1Heap.getImageHeapInfo();
        heapInfo.initialize(specialRegionCount, regionCount, regionKinds, relativeRegionAddresses, heap.countDynamicHubs());
        return heapInfo;
    }

    /**
     * The object is added to the heap after the partitions were sorted, so it is placed directly
     * at the current position without re-sorting.
     */
    private static ImageHeapObject addLateObject(ImageHeap heap, Object obj, String reason, GCHeapPartition partition, RegionLayoutBuilder layoutBuilder) {
        ImageHeapObject info = heap.addLateToImageHeap(obj, reason);
        partition.addObject(info);
        layoutBuilder.place(info);
        return info;
    }

    /**
     * A partition's objects need not appear in offset order (fillers and late objects are
     * appended), so every offset is scanned.
     */
    private static long minOffset(GCHeapPartition partition, long defaultOffset) {
        ArrayList<ImageHeapObject> objects = partition.getObjects();
        if (objects.isEmpty()) {
            return defaultOffset;
        } else {
            long result = Long.MAX_VALUE;
            for (ImageHeapObject object : objects) {
                result = Math.min(result, object.getOffset());
            }
            return result;
        }
    }

    @Override
    public void writeMetadata(ByteBuffer buffer, long imageHeapBaseOffset) {
        // nothing to do: the actual metadata is handled as other image heap objects
    }
}
