/*
 * Records the layout of the image heap as a run of fixed-size regions: counts of eden and survivor
 * regions plus, per region, a type code and the number of free bytes at its end. The table is
 * filled at build time by initialize and then setRegion for each index. It is read at run time
 * from uninterruptible code, which derives region addresses from the heap base, the image heap
 * offset and the G1HeapRegionSize option.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.enterprise.core.annotate.ExternallyManagedField;

import jdk.graal.compiler.word.Word;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/**
 * Table describing the regions of the image heap.
 */
public class HeapRegionTable {

    /**
     * Eden and survivor counts together give the region count used by getRegionCount, the index
     * asserts and getImageHeapEnd; the value is known only after heap layout.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterHeapLayout.class)//
    int edenRegionCount;

    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterHeapLayout.class)//
    int survivorRegionCount;

    /**
     * Indexed by region; holds the RegionType codes written by setRegion.
     */
    @ExternallyManagedField
    @UnknownObjectField(availability = BuildPhaseProvider.AfterHeapLayout.class)//
    byte[] regionTypes;

    /**
     * Indexed by region; the free bytes left at the end of each region, which getRegionTop
     * subtracts from the region end.
     */
    @ExternallyManagedField
    @UnknownObjectField(availability = BuildPhaseProvider.AfterHeapLayout.class)//
    int[] regionFreeSpaces;

    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterHeapLayout.class)//
    int reservedCount;

    @Platforms(Platform.HOSTED_ONLY.class)
    public HeapRegionTable() {
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void initialize(int edenRegionCount, int survivorRegionCount, byte[] regionTypes, int[] regionFreeSpaces, int reservedCount) {
        this.edenRegionCount = edenRegionCount;
        this.survivorRegionCount = survivorRegionCount;
        this.regionTypes = regionTypes;
        this.regionFreeSpaces = regionFreeSpaces;
        this.reservedCount = reservedCount;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void setRegion(int regionIndex, RegionType regionType, int regionFreeSpace) {
        assert regionType != null;
        assert regionFreeSpace >= 0 : regionFreeSpace;
        regionTypes[regionIndex] = regionType.getCode();
        regionFreeSpaces[regionIndex] = regionFreeSpace;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getEdenRegionCount() {
        return edenRegionCount;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getSurvivorRegionCount() {
        return survivorRegionCount;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getRegionCount() {
        return edenRegionCount + survivorRegionCount;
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
        int imageHeapOffset = Heap.getHeap().getImageHeapOffsetInAddressSpace();
        return KnownIntrinsics.heapBase().add(imageHeapOffset);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer getRegionStart(int regionIndex) {
        assert regionIndex < getRegionCount();
        // Regions are laid end to end from the image heap start; for example, with a 1 MiB region
        // size, index 3 starts 3 MiB past it.
        return getImageHeapStart().add(Word.unsigned(regionIndex).multiply(GCOptions.G1HeapRegionSize.getValue()));
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer getRegionTop(int regionIndex) {
        assert regionIndex < getRegionCount();
        // Top is the region end minus its free space: with 1 MiB regions and 4096 free bytes, top
        // is start + 1048576 - 4096.
        return getRegionStart(regionIndex).add(GCOptions.G1HeapRegionSize.getValue()).subtract(regionFreeSpaces[regionIndex]);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer getImageHeapEnd() {
        int imageHeapOffset = Heap.getHeap().getImageHeapOffsetInAddressSpace();
        // End is start plus all regions at full size, regardless of free space left at the end of
        // the last region.
        UnsignedWord heapSize = Word.unsigned(GCOptions.G1HeapRegionSize.getValue()).multiply(edenRegionCount + survivorRegionCount);
        return KnownIntrinsics.heapBase().add(imageHeapOffset).add(heapSize);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getReservedCount() {
        return reservedCount;
    }
}
