package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.core.image.ImageHeapPartition;

import java.util.ArrayList;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Each image heap object will be stored in a partition depending on how the object needs to be
 * treated by the garbage collector.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public class GCHeapPartition implements ImageHeapPartition {
    /**
     * The objects belong to this partition in insertion order until placeSorted sorts them in
     * place.
     */
    private final String name;
    private final ArrayList<ImageHeapObject> objects;
    private long size;

    GCHeapPartition(String name) {
        this.name = name;
        this.objects = new ArrayList<>();
        // A value of -1 marks the size as unset; getSize asserts until the layout has set it.
        size = -1;
    }

    public String getName() {
        return name;
    }

    @Override
    public long getStartOffset() {
        // Offsets are kept relative to the whole image heap, not per partition, so every partition
        // reports a start of 0.
        return 0;
    }

    /**
     * This also records the partition on the object, so an object should be added to exactly one
     * partition.
     */
    public void addObject(ImageHeapObject info) {
        objects.add(info);
        info.setHeapPartition(this);
    }

    public ArrayList<ImageHeapObject> getObjects() {
        return objects;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        assert size >= 0;
        return size;
    }
}
