/*
 * Orders image heap objects for placement. Objects larger than a region are grouped before or
 * after the rest, depending on largeFirst. Within a group, Class objects come first, then objects
 * in descending size.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.image.ImageHeapObject;

import java.util.Comparator;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public class HeapObjectComparator implements Comparator<ImageHeapObject> {
    private final int regionSize;
    private final boolean largeFirst;

    public HeapObjectComparator(int regionSize, boolean largeFirst) {
        this.regionSize = regionSize;
        this.largeFirst = largeFirst;
    }

    @Override
    public int compare(ImageHeapObject o1, ImageHeapObject o2) {
        /* Separate small objects from large objects */
        boolean large1 = o1.getSize() > regionSize;
        boolean large2 = o2.getSize() > regionSize;
        if (large1 != large2) {
            // Example: with largeFirst false, a humongous o1 against a small o2 gives large1 !=
            // largeFirst, so the result is 1 and o1 sorts after o2.
            return large1 == largeFirst ? -1 : 1;
        }
        /* Place Class objects first. */
        boolean class1 = o1.getObjectClass() == Class.class;
        boolean class2 = o2.getObjectClass() == Class.class;

        // If neither object is a Class, sizes 64 for o1 and 32 for o2 give signum(32 - 64) = -1,
        // so o1 sorts first.
        if (class1 != class2) {
            return class1 ? -1 : 1;
        }

        /* Within one size class sort by descending size */
        return Long.signum(o2.getSize() - o1.getSize());
    }
}
