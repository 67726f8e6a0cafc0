/*
 * Records the image-heap region layout fixed at build time: the counts of image and heap regions,
 * each region's type tag and free bytes, and a maximum region age. The hosted side calls
 * initialize to set the counts and arrays, then setRegion for each index. At run time the getters
 * turn a region index into addresses by adding multiples of the G1 region size to the image heap
 * start, which is the heap base plus the image heap offset.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.enterprise.core.annotate.StringFormatIntrinsic;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

public class ImageHeapInfo {

    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterHeapLayout.class) int imageRegionCount;
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterHeapLayout.class) int heapRegionCount;
    @StringFormatIntrinsic
    @UnknownObjectField(availability = BuildPhaseProvider.AfterHeapLayout.class) byte[] regionTypes;
    @StringFormatIntrinsic
    @UnknownObjectField(availability = BuildPhaseProvider.AfterHeapLayout.class) int[] regionFreeSpaces;
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterHeapLayout.class) int maxRegionAge;

    @Platforms(Platform.HOSTED_ONLY.class)
    public ImageHeapInfo() {
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void initialize(int imageRegionCount, int heapRegionCount, byte[] regionTypes, int[] regionFreeSpaces, int maxAge) {
        this.imageRegionCount = imageRegionCount;
        this.heapRegionCount = heapRegionCount;
        this.regionTypes = regionTypes;
        this.regionFreeSpaces = regionFreeSpaces;
        this.maxRegionAge = maxAge;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void setRegion(int index, RegionType type, int freeSpace) {
        assert type != null;
        assert freeSpace >= 0 : freeSpace;
        // The index must lie within the arrays passed to initialize, or an
        // ArrayIndexOutOfBoundsException follows.
        regionTypes[index] = type.getTag();
        regionFreeSpaces[index] = freeSpace;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getImageRegionCount() {
        return imageRegionCount;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getHeapRegionCount() {
        return heapRegionCount;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getRegionCount() {
        // Indexes below imageRegionCount are image regions, which is why HeapWalker starts its
        // loop at imageRegionCount.
        return imageRegionCount + heapRegionCount;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public byte[] getRegionTypes() {
        return regionTypes;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int[] getRegionFreeSpaces() {
        return regionFreeSpaces;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer getImageHeapStart() {
        int offset = Heap.getHeap().getImageHeapOffsetInAddressSpace();
        return ((Pointer) KnownIntrinsics.heapBase()).add(offset);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer getRegionStart(int regionIndex) {
        assert regionIndex < getRegionCount();
        // For example, with 1 MiB regions, index 3 starts 3 MiB past the image heap start.
        return getImageHeapStart().add(WordFactory.unsigned(regionIndex).multiply(GCOptions.G1HeapRegionSize.getValue()));
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer getRegionTop(int regionIndex) {
        assert regionIndex < getRegionCount();
        // Top is where allocated data ends: the region end minus its free bytes. With 1 MiB
        // regions and 4096 free, it is start + 0x100000 - 0x1000.
        return getRegionStart(regionIndex).add(GCOptions.G1HeapRegionSize.getValue()).subtract(regionFreeSpaces[regionIndex]);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer getHeapEnd() {
        int offset = Heap.getHeap().getImageHeapOffsetInAddressSpace();
        // The region size times the total count gives the address just past the last region,
        // matching getRegionStart at index getRegionCount().
        UnsignedWord heapSize = WordFactory.unsigned(GCOptions.G1HeapRegionSize.getValue()).multiply(imageRegionCount + heapRegionCount);
        return ((Pointer) KnownIntrinsics.heapBase()).add(offset).add(heapSize);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getMaxRegionAge() {
        return maxRegionAge;
    }
}
