/*
 * Wraps a non-null object, an optional metadata value and a fixed positive size so the object can
 * be placed in an image heap whose layout is decided later. The layout step must set the partition
 * and the offset inside it, each exactly once, before getOffset is called. getOffset adds the two
 * together, so a partition starting at 4096 and a relative offset of 16 give 4112.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.core.image.ImageHeapPartition;

final class AuxiliaryImageHeapObject implements ImageHeapObject {
    private final Object object;
    private final Object metadata;
    private final long size;
    private ImageHeapPartition heapPartition;
    /**
     * The value -1 means no offset has been assigned yet. setOffsetInPartition asserts this value,
     * so a second assignment fails when assertions are enabled.
     */
    private long offsetInPartition = -1L;

    AuxiliaryImageHeapObject(Object object, long size) {
        this(object, null, size);
    }

    AuxiliaryImageHeapObject(Object object, Object metadata, long size) {
        assert object != null && size > 0;
        this.object = object;
        this.metadata = metadata;
        this.size = size;
    }

    public Object getMetadata() {
        return metadata;
    }

    @Override
    public long getSize() {
        return size;
    }

    public Object getWrapped() {
        return getObject();
    }

    @Override
    public Object getObject() {
        return object;
    }

    @Override
    public Class<?> getObjectClass() {
        return object.getClass();
    }

    @Override
    public long getOffset() {
        assert offsetInPartition >= 0;
        assert heapPartition != null;
        return heapPartition.getStartOffset() + offsetInPartition;
    }

    public ImageHeapPartition getPartition() {
        return heapPartition;
    }

    @Override
    public void setHeapPartition(ImageHeapPartition heapPartition) {
        assert this.heapPartition == null;
        this.heapPartition = heapPartition;
    }

    @Override
    public void setOffsetInPartition(long offsetInPartition) {
        assert this.offsetInPartition == -1;
        this.offsetInPartition = offsetInPartition;
    }
}
