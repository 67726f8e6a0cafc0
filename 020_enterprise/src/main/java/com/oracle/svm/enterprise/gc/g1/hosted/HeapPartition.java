/*
 * Collects the objects assigned to one image heap partition and the size the layouter computes for
 * it; adding an object also records this partition on the object.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.core.image.ImageHeapPartition;

import java.util.ArrayList;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public class HeapPartition implements ImageHeapPartition {

    private final String name;
    private final ArrayList<ImageHeapObject> objects;
    /**
     * Stays -1 until the layouter calls setSize at the end of layout; getSize asserts it was set,
     * so it must not be read earlier.
     */
    private long size;

    HeapPartition(String name) {
        this.name = name;
        this.objects = new ArrayList<>();
        this.size = -1;
    }

    public String getName() {
        return name;
    }

    /** Object offsets are absolute, so every partition logically starts at offset zero. */
    @Override
    public long getStartOffset() {
        return 0;
    }

    public void addObject(ImageHeapObject imageHeapObject) {
        objects.add(imageHeapObject);
        imageHeapObject.setHeapPartition(this);
    }

    /**
     * Returns the live list: HeapRegionLayout sorts it in place, and fillers and metadata are
     * appended through addObject.
     */
    public ArrayList<ImageHeapObject> getObjects() {
        return objects;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        assert size >= 0 : size;

        return size;
    }
}
