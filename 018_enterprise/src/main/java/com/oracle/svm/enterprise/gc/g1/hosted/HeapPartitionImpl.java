/*
 * Holds one named image-heap partition at build time. Objects are kept in the order they are
 * added, and each object is linked back to this partition. The byte size stays unset until the
 * layout stage stores it.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.core.image.ImageHeapPartition;

import java.util.ArrayList;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public class HeapPartitionImpl implements ImageHeapPartition {
    private final String name;
    private final ArrayList<ImageHeapObject> objects;
    /**
     * Starts at -1, meaning "not yet computed"; only setSize replaces it.
     */
    private long size;

    HeapPartitionImpl(String name) {
        this.name = name;
        this.objects = new ArrayList<>();
        this.size = -1;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Always 0, whatever objects or size the partition has.
     */
    @Override
    public long getStartOffset() {
        return 0;
    }

    public void addObject(ImageHeapObject info) {
        objects.add(info);
        // Records the back-link so the object reports this partition as its home.
        info.setHeapPartition(this);
    }

    public ArrayList<ImageHeapObject> getObjects() {
        return objects;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        // With assertions enabled, calling this before setSize fails.
        assert size >= 0;
        return size;
    }
}
