/*
 * Orders image-heap objects for region packing. Objects larger than the threshold form one group,
 * placed either before or after the rest as sortHugeFirst chooses. Within each group, larger
 * objects come first.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.image.ImageHeapObject;

import java.util.Comparator;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public class ObjectSizeComparator implements Comparator {
    private final int threshold;
    private final boolean sortHugeFirst;

    public ObjectSizeComparator(int threshold, boolean sortHugeFirst) {
        this.threshold = threshold;
        this.sortHugeFirst = sortHugeFirst;
    }

    public int compareBySize(ImageHeapObject info1, ImageHeapObject info2) {
        final boolean huge1 = info1.getSize() > threshold;
        final boolean huge2 = info2.getSize() > threshold;
        if (huge1 != huge2) {
            // place first what sortHugeFirst places first (first is less)
            return huge1 == sortHugeFirst ? -1 : 1;
        }
        // sort bigger objects before smaller objects
        return Long.signum(info2.getSize() - info1.getSize());
    }

    @Override
    public int compare(Object o, Object o1) {
        // Being a raw Comparator, any argument that is not an ImageHeapObject throws
        // ClassCastException here.
        return compareBySize((ImageHeapObject) o, (ImageHeapObject) o1);
    }
}
