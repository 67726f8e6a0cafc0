/*
 * A named list of image heap objects that G1ImageHeapLayouter fills before and during layout. Its
 * size is only known after setRange.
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
    private final ArrayList<ImageHeapObject> objects = new ArrayList<>();
    /**
     * -1 marks a range that is not yet set; getSize asserts that setRange has run.
     */
    private long size = -1;

    HeapPartition(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getStartOffset() {
        return 0;
    }

    public void addObject(ImageHeapObject obj) {
        objects.add(obj);
        // Links each object back to its partition.
        obj.setHeapPartition(this);
    }

    public ArrayList<ImageHeapObject> getObjects() {
        // Returns the live list, which placeSorted sorts in place.
        return objects;
    }

    public long getSize() {
        assert size >= 0 : size;
        return size;
    }

    public void setRange(long offsetInSection, long nextOffset) {
        assert offsetInSection >= 0;
        assert nextOffset >= offsetInSection;
        // Only the length is kept; the start offset is not stored.
        size = nextOffset - offsetInSection;
    }
}
