/*
 * Drives the G1 image-heap region layouter with objects that have only a size, and checks where
 * each one lands. Each test registers default options and a GcRuntime whose heap offset is 4 KB,
 * so every expected offset is a multiple of the region size plus HEAP_OFFSET, while getSize leaves
 * that offset out. The layouter is given a region kind and then one of two inputs. Either a whole
 * partition is sorted by a HeapObjectSizeComparator, or single objects are added one at a time,
 * with alignPartition called between partitions.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.image.ImageHeap;
import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.core.image.ImageHeapPartition;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.gc.g1.GcRuntime;
import com.oracle.svm.enterprise.gc.g1.RegionType;

class HeapRegionLayoutTest {
    private static final int KB = 1024;
    /**
     * Regions are 1 MB: an object of exactly this size is regular, and one byte more makes it
     * humongous.
     */
    private static final int REGION = 1024 * KB;
    private static final int HEAP_OFFSET = 4 * KB;

    /** An image-heap object that only has a size, as the layouter sees it. */
    static final class Obj implements ImageHeapObject {
        final int size;
        /**
         * Stays -1 until the layouter places the object, so an object that was never placed shows
         * up in the asserts.
         */
        long offset = -1;

        Obj(int size) {
            this.size = size;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public void setOffsetInPartition(long offsetInPartition) {
            this.offset = offsetInPartition;
        }

        @Override
        public void setHeapPartition(ImageHeapPartition partition) {
        }
    }

    @BeforeEach
    void singletons() {
        // Cleared first so that each test starts with only the singletons added here.
        ImageSingletons.clear();
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(EconomicMap.create()));
        // The fifth argument, HEAP_OFFSET, is added to every expected object offset below.
        ImageSingletons.add(GcRuntime.class, new GcRuntime(null, null, null, null, HEAP_OFFSET, 0));
    }

    @AfterEach
    void clear() {
        ImageSingletons.clear();
    }

    @Test
    void packsObjectsFirstFitAfterTheHumongousOnes() {
        HeapRegionLayout layout = new HeapRegionLayout();
        layout.setRegionKind(RegionType.ClosedImageHeap);
        HeapPartition partition = new HeapPartition("closed");
        Obj small = new Obj(300 * KB);
        Obj medium = new Obj(500 * KB);
        Obj large = new Obj(600 * KB);
        // 2.5 regions, so it occupies regions 0 to 2 and the next object starts in region 3.
        Obj humongous = new Obj(2 * REGION + REGION / 2);
        for (Obj o : List.of(small, humongous, medium, large)) {
            partition.addObject(o);
        }
        // true puts humongous objects first, and the offsets below show that large is placed
        // before the other regular objects.
        layout.layoutPartition(partition, new HeapObjectSizeComparator(REGION, true));

        // Regions 0-2 hold the humongous object; 600K opens region 3, 500K does not fit beside it
        // and opens region 4, and 300K fills the gap left in region 3.
        assertEquals(HEAP_OFFSET, humongous.offset);
        assertEquals(3L * REGION + HEAP_OFFSET, large.offset);
        assertEquals(4L * REGION + HEAP_OFFSET, medium.offset);
        assertEquals(3L * REGION + HEAP_OFFSET + 600 * KB, small.offset);
        assertEquals(5, layout.getRegionCount());
        assertEquals(1, layout.countHumongousRegions());
        // The size leaves out HEAP_OFFSET and ends where medium ends: 4 full regions plus 500 KB.
        assertEquals(4L * REGION + 500 * KB, layout.getSize());
    }

    @Test
    void smallObjectsFirstLeaveTheHumongousOnesForTheEnd() {
        HeapRegionLayout layout = new HeapRegionLayout();
        layout.setRegionKind(RegionType.OpenImageHeap);
        HeapPartition partition = new HeapPartition("open");
        Obj humongous = new Obj(REGION + 1);
        Obj regular = new Obj(REGION);
        partition.addObject(humongous);
        partition.addObject(regular);
        // false puts regular objects before humongous ones.
        layout.layoutPartition(partition, new HeapObjectSizeComparator(REGION, false));

        // An object of exactly one region is regular; one byte more spans two regions.
        assertEquals(HEAP_OFFSET, regular.offset);
        assertEquals(REGION + HEAP_OFFSET, humongous.offset);
        assertEquals(3, layout.getRegionCount());
        // One region for regular and two for the humongous object give 3 regions; the size is
        // REGION for regular plus REGION + 1.
        assertEquals(2L * REGION + 1, layout.getSize());
    }

    @Test
    void theNextPartitionStartsAtTheAlignedEndOfTheLastRegion() {
        ImageSingletons.add(ObjectLayout.class, new ObjectLayout(null, 8, 8, 8, 12, 12, 16, 16));
        ImageHeap heap = new ImageHeap() {
            @Override
            public ImageHeapObject addFillerObject(int size) {
                // Returns null below 16 bytes, so no filler that small can be made; that is what
                // leaves the 8-byte gap below unfillable.
                return size < 16 ? null : new Obj(size);
            }
        };
        HeapRegionLayout layout = new HeapRegionLayout();
        layout.setRegionKind(RegionType.ClosedImageHeap);
        HeapPartition readOnly = new HeapPartition("readOnly");
        // 600 KB opens region 0; 500 KB does not fit in the 424 KB left there and opens region 1.
        layout.addObject(new Obj(600 * KB));
        layout.addObject(new Obj(500 * KB));
        // Region 1 already ends aligned: the next partition goes on there, not into the gap of region 0.
        layout.alignPartition(heap, readOnly, 4 * KB);
        Obj next = new Obj(300 * KB);
        layout.addObject(next);
        assertEquals(REGION + HEAP_OFFSET + 500 * KB, next.offset);

        // 8 bytes are left, too few for a filler, and a filler one alignment larger would overrun
        // the region: the next partition begins in region 2.
        layout.addObject(new Obj(224 * KB - 8));
        layout.alignPartition(heap, readOnly, 4 * KB);
        Obj last = new Obj(KB);
        layout.addObject(last);
        // The next object therefore starts at the beginning of region 2.
        assertEquals(2L * REGION + HEAP_OFFSET, last.offset);
    }
}
