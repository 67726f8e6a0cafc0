// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.image;

import java.util.Comparator;
import java.util.List;

public class ImageHeapObjectSorter {

    public void beforeImageHeapTraversal() {
    }

    public void afterHeapLayout() {
    }

    /**
     * Sorts nothing here; the order stays as given.
     */
    public void doSort(ImageHeapPartition partition, List<ImageHeapObject> objects, Comparator<ImageHeapObject> primaryComparator) {
    }

    /** Orders objects by the group they belong to, as the default layout groups them; equal when they are in one group. */
    protected static int compareGroup(ImageHeapObject o1, ImageHeapObject o2) {
        return 0;
    }
}
