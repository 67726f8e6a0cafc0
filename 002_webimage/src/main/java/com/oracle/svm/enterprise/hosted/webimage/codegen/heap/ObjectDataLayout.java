package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.graalvm.collections.Pair;

/**
 * Groups object data and their offsets in an independent abstraction, so we can easily modify its
 * internals.
 */
public class ObjectDataLayout {
    /**
     * Mapping from the address an object will have in the heap to the object data itself, which is
     * raw byte data.
     */
    protected TreeMap<Integer, Pair<byte[], String>> entriesByOffset = new TreeMap<>();

    /**
     * Offset of the array that groups the objects in the binary heap; passed to the functions that
     * construct and load the static objects. -1 while unset.
     */
    protected int objectListOffset = -1;
    private int totalSize = 0;

    /**
     * Checks if the entry with the start offset and size overlaps with other existing entries.
     *
     * @return True, if the entries should not overlap. The return value is always true, so it can
     *             be used with assert (this method is also susceptible to false positives, as it
     *             will fail when entries are expected to overlap in special circumstances).
     */
    private boolean checkNoOverlap(int startOffset, int size) {
        // Two entries at the same offset would make put replace the earlier one silently.
        assert !entriesByOffset.containsKey(startOffset) : "Entry at offset " + startOffset + " already exists";

        // Only the nearest entry below and the nearest above need checking, because the existing
        // entries never overlap each other.
        Map.Entry<Integer, Pair<byte[], String>> floorEntry = entriesByOffset.floorEntry(startOffset);
        if (floorEntry != null) {
            int key = floorEntry.getKey();
            int floorEntrySize = floorEntry.getValue().getLeft().length;
            // The end offset is exclusive, so an entry may start exactly where the one below ends:
            // 0 plus size 8 permits start 8.
            assert key + floorEntrySize <= startOffset : "Range at " + startOffset + " overlaps with existing entry below at " + key + " with size " + floorEntrySize;
        }

        Integer ceilingKey = entriesByOffset.ceilingKey(startOffset);
        if (ceilingKey != null) {
            // A zero-size entry at startOffset is not caught by this check, because the
            // existing-key assert above handles that case.
            assert startOffset + size <= ceilingKey : "Range at " + startOffset + " with size " + size + " overlaps with existing entry above at " + ceilingKey;
        }

        return true;
    }

    /**
     * Adds a new entry with an assigned offset.
     */
    public void addEntry(int offset, byte[] data, String comment) {
        assert checkNoOverlap(offset, data.length);
        // The size is the highest end offset, not the sum of the entry sizes; gaps between entries
        // stay zero-filled in toBytes.
        totalSize = Math.max(totalSize, offset + data.length);
        entriesByOffset.put(offset, Pair.create(data, comment));
    }

    /**
     * Returns the total size of the object data, per the current state of the buffer.
     */
    public int getSize() {
        return totalSize;
    }

    /**
     * Returns an ordered stream of the entries in the buffer.
     */
    public Stream<Map.Entry<Integer, Pair<byte[], String>>> entryStream() {
        // TreeMap iterates its keys in ascending order, so the entries come out sorted by offset.
        return entriesByOffset.entrySet().stream().sequential();
    }

    /**
     * Final serialization of binary data entries into a single byte array, each entry placed at its
     * offset.
     */
    public byte[] toBytes() {
        byte[] buffer = new byte[getSize()];
        // Each entry is copied to its own offset; bytes that no entry covers keep their initial
        // zero.
        entryStream().forEach(e -> System.arraycopy(e.getValue().getLeft(), 0, buffer, e.getKey(), e.getValue().getLeft().length));
        return buffer;
    }

    public int getObjectListOffset() {
        return objectListOffset;
    }

    public void setObjectListOffset(int objectListOffset) {
        this.objectListOffset = objectListOffset;
    }
}
