/*
 * Tracks where one object sits in an image heap. The object and its positive size are fixed at
 * construction. Layout then assigns a partition and a partition-relative offset once each, and
 * both must be set before getOffset is called.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.core.image.ImageHeapPartition;
import com.oracle.svm.core.meta.SubstrateObjectConstant;

import jdk.vm.ci.meta.JavaConstant;

final class ImageHeapObjectEntry implements ImageHeapObject {
    private final Object object;
    private final long size;

    private ImageHeapPartition partition;
    private long offset;

    ImageHeapObjectEntry(Object object, long size) {
        assert object != null && size > 0;
        this.object = object;
        this.size = size;
        // The value -1 means no offset yet: setOffsetInPartition asserts it so the offset is set
        // only once.
        this.offset = -1;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public Object getObject() {
        return object;
    }

    public Class<?> getObjectClass() {
        return object.getClass();
    }

    public JavaConstant getConstant() {
        return SubstrateObjectConstant.forObject(object);
    }

    @Override
    public long getOffset() {
        assert offset >= 0;
        assert partition != null;
        // Turns the relative offset into an absolute one, e.g. a partition starting at 4096 with
        // offset 32 gives 4128.
        return partition.getStartOffset() + offset;
    }

    public ImageHeapPartition getPartition() {
        return partition;
    }

    @Override
    public void setHeapPartition(ImageHeapPartition value) {
        // The partition may be assigned only once.
        assert partition == null;
        partition = value;
    }

    @Override
    public void setOffsetInPartition(long value) {
        assert offset == -1;
        offset = value;
    }
}
