/*
 * Lays out the native image heap for the G1 collector as consecutive fixed-size regions, split
 * into four partitions: closed read-only, closed relocatable, closed writable and open.
 * assignObjectToPartition first sorts objects into partitions. layout then places the partitions
 * in that order through one HeapRegionLayoutBuilder, padding between them, and fills the runtime
 * HeapRegionTable with each region's type and free bytes. Partition ranges are derived afterwards
 * from the lowest object offset in each partition, working back from the heap end. afterLayout
 * must follow layout, because the region arrays are written during layout and have to be
 * rescanned.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.graal.pointsto.ObjectScanner;
import com.oracle.graal.pointsto.heap.ImageHeapScanner;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.image.ImageHeap;
import com.oracle.svm.core.image.ImageHeapLayoutInfo;
import com.oracle.svm.core.image.ImageHeapLayouter;
import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.core.image.ImageHeapPartition;
import com.oracle.svm.core.util.UnsignedUtils;
import com.oracle.svm.enterprise.gc.g1.GCOptions;
import com.oracle.svm.enterprise.gc.g1.GcRuntime;
import com.oracle.svm.enterprise.gc.g1.HeapRegionTable;
import com.oracle.svm.enterprise.gc.g1.RegionType;
import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.util.ReflectionUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jdk.graal.compiler.word.Word;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public class G1ImageHeapLayouter implements ImageHeapLayouter {
    private final HeapPartition closedReadOnlyPartition;
    private final HeapPartition closedRelocatablePartition;
    private final HeapPartition closedWritablePartition;
    private final HeapPartition openPartition;
    /**
     * Array order matches address order after layout: read-only lowest, open highest.
     */
    private final HeapPartition[] partitions;

    public G1ImageHeapLayouter() {
        assert (Boolean) SubstrateOptions.SpawnIsolates.getValue();

        closedReadOnlyPartition = new HeapPartition("closedImageHeapReadOnly");
        closedRelocatablePartition = new HeapPartition("closedImageHeapRelocatable");
        closedWritablePartition = new HeapPartition("closedImageHeapWritable");
        openPartition = new HeapPartition("openImageHeap");

        partitions = new HeapPartition[]{closedReadOnlyPartition, closedRelocatablePartition, closedWritablePartition, openPartition};
    }

    @Override
    public ImageHeapPartition[] getPartitions() {
        return partitions;
    }

    @Override
    public void assignObjectToPartition(ImageHeapObject obj, boolean immutable, boolean open, boolean relocatable, boolean ignored) {
        HeapPartition partition = selectPartition(immutable, open, relocatable);
        partition.addObject(obj);
    }

    /**
     * Immutable objects go to the closed relocatable or the closed read-only partition; mutable
     * ones go to the open or the closed writable partition. Mutable relocatable objects are
     * rejected only by the assertion.
     */
    private HeapPartition selectPartition(boolean immutable, boolean open, boolean relocatable) {
        if (immutable) {
            return relocatable ? closedRelocatablePartition : closedReadOnlyPartition;
        } else {
            assert !relocatable;
            return open ? openPartition : closedWritablePartition;
        }
    }

    @SuppressWarnings("unused")
    @Override
    public ImageHeapLayoutInfo layout(ImageHeap imageHeap, int pageSize, ImageHeapLayouterCallback callback) {
        // The G1 region size also serves as the humongous threshold and the alignment for the
        // writable and open partitions.
        int tlabSize = (Integer) GCOptions.G1HeapRegionSize.getValue();
        int minObjAlignment = ConfigurationValues.getObjectLayout().getAlignment();

        HeapObjectComparator largeFirst = new HeapObjectComparator(tlabSize, true);
        HeapObjectComparator smallFirst = new HeapObjectComparator(tlabSize, false);
        HeapRegionLayoutBuilder layoutBuilder = new HeapRegionLayoutBuilder(imageHeap);

        // The closed read-only and closed relocatable partitions are padded only to object
        // alignment, so the next partition may share their last region. The closed writable
        // partition is padded to a whole region, so the open partition starts on a region
        // boundary, as asserted further down.
        layoutBuilder.setRegionType(RegionType.ClosedImageHeap);
        layoutBuilder.placeSorted(closedReadOnlyPartition, largeFirst);
        layoutBuilder.alignPartition(closedReadOnlyPartition, minObjAlignment);
        layoutBuilder.placeSorted(closedRelocatablePartition, smallFirst);
        layoutBuilder.alignPartition(closedRelocatablePartition, minObjAlignment);
        layoutBuilder.placeSorted(closedWritablePartition, smallFirst);
        layoutBuilder.alignPartition(closedWritablePartition, tlabSize);

        layoutBuilder.setRegionType(RegionType.OpenImageHeap);
        layoutBuilder.placeSorted(openPartition, largeFirst);
        // The metadata arrays go into the open partition before its final alignment, so they land
        // inside it.
        HeapRegionTable heapInfo = populateImageHeapInfo(imageHeap, layoutBuilder);
        layoutBuilder.alignPartition(openPartition, tlabSize);

        /* Record the type and free space of every region. */
        layoutBuilder.exportRegions(heapInfo);

        // Region offsets are absolute and start at this offset, so the heap end is the offset plus
        // the packed size.
        long imageHeapOffset = GcRuntime.get().getImageHeapOffsetInAddressSpace();
        long imageHeapSize = layoutBuilder.getSize();
        long imageHeapEndOffset = imageHeapOffset + imageHeapSize;
        // Starts are computed backwards from the end. An empty partition takes the start of the
        // one after it and so gets a zero-size range; for example, an empty relocatable partition
        // gets relocatableStart == writableStart.
        long openStart = partitionStartOffset(openPartition, imageHeapEndOffset);
        long writableStart = partitionStartOffset(closedWritablePartition, openStart);
        long relocatableStart = partitionStartOffset(closedRelocatablePartition, writableStart);
        long readOnlyStart = partitionStartOffset(closedReadOnlyPartition, relocatableStart);
        // The lowest partition must begin exactly where the first region begins.
        assert imageHeapOffset == readOnlyStart;

        openPartition.setRange(openStart, imageHeapEndOffset);
        closedWritablePartition.setRange(writableStart, openStart);
        closedRelocatablePartition.setRange(relocatableStart, writableStart);
        closedReadOnlyPartition.setRange(readOnlyStart, relocatableStart);

        /* Compute the section sizes */
        long writableBeginOffset = UnsignedUtils.roundDown(Word.unsigned(writableStart), Word.unsigned(pageSize)).rawValue();
        // writableBeginOffset is writableStart rounded down to a page. With 4096-byte pages and
        // writableStart 20736 it is 20480, so the writable section also covers earlier bytes in
        // that page.
        long writableSize = imageHeapEndOffset - writableBeginOffset;
        long writablePatchedSize = 0L;

        assert writableBeginOffset % pageSize == 0;
        assert openStart % tlabSize == 0;
        return new ImageHeapLayoutInfo(imageHeapOffset, imageHeapSize, writableBeginOffset, writableSize, relocatableStart, closedRelocatablePartition.getSize(), writableStart, writablePatchedSize);
    }

    @Override
    public void afterLayout(ImageHeap imageHeap) {
        // Only a NativeImageHeap exposes the heap scanner; other heaps skip the rescan.
        if (imageHeap instanceof NativeImageHeap nativeImageHeap) {
            HeapRegionTable imageHeapInfo = GcRuntime.getImageHeapInfo();
            ImageHeapScanner heapScanner = nativeImageHeap.aUniverse.getHeapScanner();
            /* These fields were filled in during layout and need to be rescanned. */
            heapScanner.rescanField(imageHeapInfo, ReflectionUtil.lookupField(HeapRegionTable.class, "regionTypes"), ObjectScanner.OtherReason.LATE_SCAN);
            heapScanner.rescanField(imageHeapInfo, ReflectionUtil.lookupField(HeapRegionTable.class, "regionFreeSpaces"), ObjectScanner.OtherReason.LATE_SCAN);
        }
    }

    private HeapRegionTable populateImageHeapInfo(ImageHeap imageHeap, HeapRegionLayoutBuilder layout) {
        int maxHeapRegions = layout.getRegionCount();
        // Both arrays are sized before they are themselves placed. The one extra slot covers the
        // region their own placement may open, which the assertion below checks.
        byte[] regionTypes = new byte[maxHeapRegions + 1];
        int[] freeSpace = new int[maxHeapRegions + 1];

        // The arrays are placed immediately and after all other open objects, so they take the
        // first gap or a new region.
        addLateObject(imageHeap, regionTypes, "heap metadata", openPartition, layout);
        addLateObject(imageHeap, freeSpace, "heap metadata", openPartition, layout);

        assert layout.getRegionCount() <= maxHeapRegions + 1;

        int numPinnedRegions = layout.countPinnedRegions();
        // Regions whose type is not pinned make up the remaining count.
        int numHeapRegions = layout.getRegionCount() - numPinnedRegions;

        HeapRegionTable heapRegionTable = GcRuntime.getImageHeapInfo();
        // The GcRuntime singleton table is initialised here and returned so exportRegions can fill
        // its arrays.
        heapRegionTable.initialize(numPinnedRegions, numHeapRegions, regionTypes, freeSpace, imageHeap.countAndVerifyDynamicHubs());
        return heapRegionTable;
    }

    private static void addLateObject(ImageHeap imageHeap, Object obj, String reason, HeapPartition partition, HeapRegionLayoutBuilder layout) {
        // Late objects must be registered, assigned to a partition and placed in one step, because
        // the partition has already been placed.
        ImageHeapObject ho = imageHeap.addLateToImageHeap(obj, reason);
        partition.addObject(ho);
        layout.place(ho);
    }

    @SuppressWarnings("unused")
    @Override

    public void writeMetadata(ByteBuffer buffer, long endOfBootLayoutPos) {
    }

    /*
     * Returns the partition's start offset if the partition isn't empty, <code>defaultOffset</code>
     * otherwise.
     */
    private static long partitionStartOffset(HeapPartition partition, long defaultOffset) {
        // The minimum offset is used because list order does not follow address order: placeNormal
        // can fill earlier regions, and humongous objects take fresh ones.
        ArrayList<ImageHeapObject> objects = partition.getObjects();
        if (objects.isEmpty()) {
            return defaultOffset;
        }

        long start = Long.MAX_VALUE;
        for (ImageHeapObject object : objects) {
            start = Math.min(start, object.getOffset());
        }
        return start;
    }

}
