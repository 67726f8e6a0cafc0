/*
 * Decides where each object of the native image heap goes for the G1 collector. Objects are first
 * sorted into four partitions by mutability, reference content and relocation. layout then places
 * the partitions in a fixed order into contiguous, region-sized chunks through HeapRegionLayout,
 * which gives every object its absolute offset. It then adds the region metadata arrays to the
 * open partition, records each region's type and free space in the runtime ImageHeapInfo, and
 * derives each partition's start and size from the object offsets. afterLayout reads the
 * ImageHeapInfo that layout initialized, so it has to run afterwards.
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
import com.oracle.svm.enterprise.gc.g1.ImageHeapInfo;
import com.oracle.svm.enterprise.gc.g1.RegionType;
import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.util.ReflectionUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.WordFactory;

@Platforms(Platform.HOSTED_ONLY.class)
public class G1ImageHeapLayouter implements ImageHeapLayouter {

    private final HeapPartition closedReadOnlyPartition;
    private final HeapPartition closedRelocatablePartition;
    private final HeapPartition closedWritablePartition;
    private final HeapPartition openPartition;
    private final HeapPartition[] partitions;

    public G1ImageHeapLayouter() {
        assert SubstrateOptions.SpawnIsolates.getValue();

        closedReadOnlyPartition = new HeapPartition("closedImageHeapReadOnly");
        closedRelocatablePartition = new HeapPartition("closedImageHeapRelocatable");
        closedWritablePartition = new HeapPartition("closedImageHeapWritable");
        openPartition = new HeapPartition("openImageHeap");

        // Array order matches the order in which layout places the partitions: read-only,
        // relocatable, writable, open.
        partitions = new HeapPartition[]{closedReadOnlyPartition, closedRelocatablePartition, closedWritablePartition, openPartition};
    }

    public ImageHeapPartition[] getPartitions() {
        return partitions;
    }

    @Override
    public void assignObjectToPartition(ImageHeapObject info, boolean immutable, boolean references, boolean relocatable, boolean patched) {
        HeapPartition partition = selectPartition(immutable, references, relocatable);
        partition.addObject(info);
    }

    /**
     * Immutable objects go to the closed read-only or closed relocatable partition. Mutable ones
     * are split by whether they hold references: those with references go to the open partition
     * and the rest to the closed writable one. Mutable relocatable objects are not expected.
     */
    private HeapPartition selectPartition(boolean immutable, boolean references, boolean relocatable) {
        if (immutable) {
            return relocatable ? closedRelocatablePartition : closedReadOnlyPartition;
        }
        assert !relocatable;
        return references ? openPartition : closedWritablePartition;
    }

    @Override
    public ImageHeapLayoutInfo layout(ImageHeap imageHeap, int pageSize) {
        int regionSize = GCOptions.G1HeapRegionSize.getValue();
        int alignment = ConfigurationValues.getObjectLayout().getAlignment();

        // Both comparators treat objects above one region as large. The first puts them ahead of
        // all others and the second behind them, and within each group larger objects come first.
        HeapObjectSizeComparator largeFirstRegularLastComparator = new HeapObjectSizeComparator(regionSize, true);
        HeapObjectSizeComparator regularFirstLargeLastComparator = new HeapObjectSizeComparator(regionSize, false);

        HeapRegionLayout regions = new HeapRegionLayout();

        regions.setRegionKind(RegionType.ClosedImageHeap);
        // The read-only partition ends with its regular objects, so its last region can stay
        // regular and the relocatable partition, which starts with regular objects, can keep
        // filling it.
        regions.layoutPartition(closedReadOnlyPartition, largeFirstRegularLastComparator);
        regions.alignPartition(imageHeap, closedReadOnlyPartition, alignment);

        regions.layoutPartition(closedRelocatablePartition, regularFirstLargeLastComparator);
        regions.alignPartition(imageHeap, closedRelocatablePartition, alignment);

        regions.layoutPartition(closedWritablePartition, regularFirstLargeLastComparator);
        // Aligning the writable partition to a whole region makes the open partition start in a
        // fresh region, which the assert on openStartOffset below relies on.
        regions.alignPartition(imageHeap, closedWritablePartition, regionSize);

        // Regions created from here on are tagged with the open image heap types.
        regions.setRegionKind(RegionType.OpenImageHeap);
        regions.layoutPartition(openPartition, largeFirstRegularLastComparator);

        // The metadata arrays are sized and added after the open objects are placed, so the region
        // count they describe already includes any region they open themselves.
        ImageHeapInfo imageHeapInfo = createImageHeapInfo(imageHeap, regions);

        // With alignment equal to the region size this only closes the last region to later
        // regular objects and adds no region, so the count captured in the metadata stays valid.
        regions.alignPartition(imageHeap, openPartition, regionSize);

        regions.fillRegionInfo(imageHeapInfo);

        // Offsets are absolute: regions start at the image heap's offset in the address space, and
        // the size counts full regions except for the used part of the last one.
        long address = GcRuntime.get().getImageHeapOffsetInAddressSpace();
        long size = regions.getSize();
        long endOffset = address + size;

        /*
         * The partition start offsets are determined backwards from the end of the heap; an empty
         * partition starts where the following one starts.
         */
        long openStartOffset = getPartitionStartOffset(openPartition, endOffset);
        long writableStartOffset = getPartitionStartOffset(closedWritablePartition, openStartOffset);
        long relocatableStartOffset = getPartitionStartOffset(closedRelocatablePartition, writableStartOffset);
        long readOnlyRelocatedStartOffset = getPartitionStartOffset(closedReadOnlyPartition, relocatableStartOffset);

        // Holds because the first partition with objects begins in the first region, at the image
        // heap base.
        assert address == readOnlyRelocatedStartOffset;

        // Each size is the difference between consecutive starts, so it includes fillers and
        // unused region tails that fall before the next partition.
        openPartition.setSize(endOffset - openStartOffset);
        closedWritablePartition.setSize(openStartOffset - writableStartOffset);
        closedRelocatablePartition.setSize(writableStartOffset - relocatableStartOffset);
        closedReadOnlyPartition.setSize(relocatableStartOffset - readOnlyRelocatedStartOffset);

        /* The read-only reference area starts at the page below the writable partition. */
        long readOnlyReferenceOffset = UnsignedUtils.roundDown(WordFactory.unsigned(writableStartOffset), WordFactory.unsigned(pageSize)).rawValue();
        // For example, with 4096-byte pages and the writable partition starting at 0x12345, the
        // area starts at 0x12000 and runs to the heap end, also covering whatever precedes the
        // writable start on that page.
        long readOnlyReferenceSize = endOffset - readOnlyReferenceOffset;
        long readOnlyRelocatableOffset = relocatableStartOffset;
        long readOnlyRelocatableSize = closedRelocatablePartition.getSize();
        long writableOffset = writableStartOffset;
        long writableSize = 0L;

        assert readOnlyReferenceOffset % pageSize == 0L;
        // Holds because the writable partition was aligned to a whole region, so the first open
        // object starts a new region.
        assert openStartOffset % regionSize == 0L;

        return new ImageHeapLayoutInfo(address, size, readOnlyReferenceOffset, readOnlyReferenceSize, readOnlyRelocatableOffset, readOnlyRelocatableSize, writableOffset, writableSize);
    }

    public void afterLayout(ImageHeap imageHeap) {
        /* The GC metadata fields are filled in during layout, so they are scanned again. */
        if (!(imageHeap instanceof NativeImageHeap)) {
            return;
        }

        NativeImageHeap nativeImageHeap = (NativeImageHeap) imageHeap;
        // This is the same instance that createImageHeapInfo initialized with the two arrays
        // during layout.
        ImageHeapInfo imageHeapInfo = GcRuntime.getImageHeapInfo();

        ImageHeapScanner heapScanner = nativeImageHeap.aUniverse.getHeapScanner();
        heapScanner.rescanField(imageHeapInfo, ReflectionUtil.lookupField(ImageHeapInfo.class, "regionTypes"), ObjectScanner.OtherReason.LATE_SCAN);
        heapScanner.rescanField(imageHeapInfo, ReflectionUtil.lookupField(ImageHeapInfo.class, "regionFreeSpaces"), ObjectScanner.OtherReason.LATE_SCAN);
    }

    @Override
    public void writeMetadata(ByteBuffer buffer, long imageHeapBegin) {
        /* nothing to do */
    }

    /**
     * Builds the per-region metadata and initializes the runtime ImageHeapInfo with it. The open
     * partition was already laid out, so the arrays are placed right away; they may fit into an
     * existing open region or need one more.
     */
    private ImageHeapInfo createImageHeapInfo(ImageHeap imageHeap, HeapRegionLayout regions) {
        int regionCount = regions.getRegionCount();
        /* One extra slot for a region that adding the metadata arrays themselves may open. */
        byte[] regionTypes = new byte[regionCount + 1];
        int[] regionFreeSpaces = new int[regionCount + 1];

        addMetadataObject(imageHeap, regionTypes, "heap metadata", openPartition, regions);
        addMetadataObject(imageHeap, regionFreeSpaces, "heap metadata", openPartition, regions);

        assert regions.getRegionCount() <= regionCount + 1;

        // countHumongousRegions counts starts-humongous regions only, so nRegularRegions also
        // includes continues-humongous regions. With 5 regions, one of whose objects spans 3, the
        // values are 1 and 4.
        int humongousCount = regions.countHumongousRegions();
        int nRegularRegions = regions.getRegionCount() - humongousCount;
        ImageHeapInfo imageHeapInfo = GcRuntime.getImageHeapInfo();
        imageHeapInfo.initialize(humongousCount, nRegularRegions, regionTypes, regionFreeSpaces, imageHeap.countDynamicHubs());
        return imageHeapInfo;
    }

    /**
     * Registers obj with the image heap after the regular layout and places it directly through
     * the region layout, bypassing layoutPartition's sort.
     */
    private static ImageHeapObject addMetadataObject(ImageHeap imageHeap, Object obj, String reason, HeapPartition partition, HeapRegionLayout regions) {
        ImageHeapObject imageHeapObject = imageHeap.addLateToImageHeap(obj, reason);
        partition.addObject(imageHeapObject);
        regions.addObject(imageHeapObject);
        return imageHeapObject;
    }

    /**
     * Returns the smallest object offset in the partition. An empty partition takes defaultOffset,
     * so its computed size becomes zero.
     */
    private static long getPartitionStartOffset(HeapPartition partition, long defaultOffset) {
        ArrayList<ImageHeapObject> objects = partition.getObjects();
        if (objects.isEmpty()) {
            return defaultOffset;
        } else {
            long result = Long.MAX_VALUE;
            for (ImageHeapObject obj : objects) {
                result = Math.min(result, obj.getOffset());
            }
            return result;
        }
    }
}
