package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.image.ImageHeapObject;

import java.util.Comparator;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Orders image heap objects so that the objects larger than the threshold come either first or
 * last, and by descending size within each group.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public class HeapObjectSizeComparator implements Comparator {
    /**
     * Objects larger than this threshold count as large; an object exactly equal to it does not.
     */
    private final int sizeThreshold;
    private final boolean largeObjectsFirst;

    public HeapObjectSizeComparator(int sizeThreshold, boolean largeObjectsFirst) {
        this.sizeThreshold = sizeThreshold;
        this.largeObjectsFirst = largeObjectsFirst;
    }

    /**
     * Within a group, larger objects sort first. For example, sizes 24 and 100 compare as 1, so
     * 100 comes first.
     */
    public int compareBySize(ImageHeapObject obj1, ImageHeapObject obj2) {
        boolean obj1IsLarger = obj1.getSize() > sizeThreshold;
        boolean obj2IsLarger = obj2.getSize() > sizeThreshold;
        if (obj1IsLarger != obj2IsLarger) {
            // Objects on opposite sides of the threshold are ordered by group alone, ignoring
            // their exact sizes.
            return obj1IsLarger == largeObjectsFirst ? -1 : 1;
        }
        // The signum of a long difference avoids the int overflow that subtracting sizes directly
        // could cause.
        return Long.signum(obj2.getSize() - obj1.getSize());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareBySize((ImageHeapObject) o1, (ImageHeapObject) o2);
    }
}
