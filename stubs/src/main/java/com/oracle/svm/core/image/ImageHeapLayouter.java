// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.image;

public interface ImageHeapLayouter {

    /** Puts the object in the partition its kind of contents belongs to. */
    void assignObjectToPartition(ImageHeapObject info, boolean immutable, boolean references, boolean relocatable, boolean patched);

    /** Gives every partition and object its offset. */
    ImageHeapLayoutInfo layout(ImageHeap imageHeap, int pageSize);

    /** Writes the layouter's own data about the heap into the image. */
    void writeMetadata(java.nio.ByteBuffer buffer, long imageHeapBegin);
}
