package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.image.ImageHeapObject;

import java.util.Comparator;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Sorts image heap objects so that those larger than the threshold, normally the region size, come
 * together at one end of the partition.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public class HeapObjectSizeComparator implements Comparator {

    private final int sizeThreshold;
    private final boolean largeFirst;

    public HeapObjectSizeComparator(int sizeThreshold, boolean largeFirst) {
        this.sizeThreshold = sizeThreshold;
        this.largeFirst = largeFirst;
    }

    /**
     * Orders objects larger than the threshold before or after the others, depending on
     * {@code largeFirst}, and otherwise by {@link ImageHeapObject#getSize()} in descending order.
     */
    public int compareSizes(ImageHeapObject obj1, ImageHeapObject obj2) {
        boolean isLarge = obj1.getSize() > sizeThreshold;
        boolean otherIsLarge = obj2.getSize() > sizeThreshold;

        if (isLarge != otherIsLarge) {
            return isLarge == largeFirst ? -1 : 1;
        }
        // Objects of equal size compare as equal, so the order among them is whatever the stable
        // list sort keeps.
        return Long.signum(obj2.getSize() - obj1.getSize());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareSizes((ImageHeapObject) o1, (ImageHeapObject) o2);
    }
}
