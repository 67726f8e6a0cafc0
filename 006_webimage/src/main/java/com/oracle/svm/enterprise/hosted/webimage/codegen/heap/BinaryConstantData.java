package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.graalvm.collections.Pair;

/**
 * Stores the bytes of objects that are added to WebImages boot-image heap in binary format
 */
public class BinaryConstantData {

    /**
     * Map containing key offset -> (bytes, comment) where offset is the offset in the boot image
     * heap where bytes are stored. Comment is a comment describing the entries data.
     */
    protected TreeMap<Integer, Pair<byte[], String>> memoryEntries = new TreeMap<>();

    /**
     * Offset of an entry that tracks heap object offsets
     */
    protected int objectListOffset = -1;

    /**
     * The end of the highest memory segment added so far.
     */
    private int endOffset = 0;

    /**
     * Segments must not overlap: a new range may neither start inside the entry below it nor run
     * into the entry above. Always returns true so it can be wrapped in an assert.
     */
    private boolean assertFit(int offset, int length) {
        assert !memoryEntries.containsKey(offset) : "Entry at offset " + offset + " already exists";

        Map.Entry<Integer, Pair<byte[], String>> below = memoryEntries.floorEntry(offset);
        if (below != null) {
            int belowOffset = below.getKey();
            int belowSize = below.getValue().getLeft().length;
            assert belowOffset + belowSize <= offset : "Range at " + offset + " overlaps with existing entry below at " + belowOffset + " with size " + belowSize;
        }

        Integer above = memoryEntries.ceilingKey(offset);
        if (above != null) {
            assert offset + length <= above : "Range at " + offset + " with size " + length + " overlaps with existing entry above at " + above;
        }

        return true;
    }

    public void addMemorySegment(int offset, byte[] data, String comment) {
        assert assertFit(offset, data.length);
        // Gaps between segments are allowed; the total size is the highest end offset seen, not
        // the sum of lengths.
        endOffset = Math.max(endOffset, offset + data.length);
        memoryEntries.put(offset, Pair.create(data, comment));
    }

    public int getTotalSize() {
        return endOffset;
    }

    public Stream<Map.Entry<Integer, Pair<byte[], String>>> memoryStream() {
        // TreeMap iteration is in ascending offset order.
        return memoryEntries.entrySet().stream().sequential();
    }

    public byte[] getByteArray() {
        byte[] bytes = new byte[getTotalSize()];

        // Bytes in gaps between segments stay zero.
        memoryStream().forEach(e -> System.arraycopy(e.getValue().getLeft(), 0, bytes, e.getKey(), e.getValue().getLeft().length));

        return bytes;
    }

    public int getObjectListOffset() {
        // -1 until the lowerer sets it.
        return objectListOffset;
    }

    public void setObjectListOffset(int objectListOffset) {
        this.objectListOffset = objectListOffset;
    }
}
