// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.image;

import java.util.Comparator;
import java.util.List;

public class ImageHeapObjectSorter {

    public void beforeImageHeapTraversal() {
    }

    public void afterHeapLayout() {
    }

    public void doSort(ImageHeapPartition partition, List<ImageHeapObject> objects, Comparator<ImageHeapObject> primaryComparator) {
    }
}
