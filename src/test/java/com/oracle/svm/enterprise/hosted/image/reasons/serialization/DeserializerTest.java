/*
 * Writes reason records in a binary format by hand, reads them back with
 * traverseBinarySerialization, and rebuilds a reason tree from them with deserialize. A record is
 * a parent id, a type-id byte, the UTF-8 value's length and bytes, and for object records an
 * alignment count followed by that many longs. A record's own id is its position in the stream,
 * counted from 0. The three-record stream is a universe root, a description under it, and an
 * object under the description.
 */
package com.oracle.svm.enterprise.hosted.image.reasons.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.oracle.svm.enterprise.hosted.image.reasons.DescriptionReason;
import com.oracle.svm.enterprise.hosted.image.reasons.ObjectReason;
import com.oracle.svm.enterprise.hosted.image.reasons.Reason;
import com.oracle.svm.enterprise.hosted.image.reasons.UniverseReason;

class DeserializerTest {
    /** The type ids are the ordinals of the registry's reason types. */
    private static final byte UNIVERSE = 0;
    private static final byte DESCRIPTION = 2;
    private static final byte OBJECT = 6;

    /**
     * Holds what the traversal hands back for each record; the id is supplied by the traversal and
     * is not read from the stream.
     */
    record Record(int id, byte typeId, int parentId, String value, long[] objectAlignments) {
    }

    private static void write(DataOutputStream out, int parent, byte typeId, String value, long... objectAlignments) throws IOException {
        out.writeInt(parent);
        out.writeByte(typeId);
        // A null value is written as length 0 with no bytes.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        // Only object records carry alignments, so the reader must branch on the same type id to
        // stay in step with the stream.
        if (typeId == OBJECT) {
            out.writeInt(objectAlignments.length);
            for (long alignment : objectAlignments) {
                out.writeLong(alignment);
            }
        }
    }

    private static byte[] threeRecords() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        write(out, -1, UNIVERSE, null);
        write(out, 0, DESCRIPTION, "kept by the build");
        // Parent 1 is the description record. This record takes 4 + 1 + 4 + 16 + 4 + 2 * 8 = 45
        // bytes.
        write(out, 1, OBJECT, "java.lang.String", 8, 24);
        return bytes.toByteArray();
    }

    private static List<Record> traverse(byte[] input) throws IOException {
        List<Record> records = new ArrayList<>();
        // Record::new receives each record's fields, and records::add keeps them in the order they
        // are read.
        Deserializer.traverseBinarySerialization(new DataInputStream(new ByteArrayInputStream(input)), Record::new, records::add);
        return records;
    }

    @Test
    void recordsAreReadInOrderWithTheirObjectAlignments() throws IOException {
        List<Record> records = traverse(threeRecords());
        assertEquals(3, records.size());
        assertEquals(UNIVERSE, records.get(0).typeId());
        assertEquals(-1, records.get(0).parentId());
        // an empty value comes back as null
        assertNull(records.get(0).value());
        assertEquals(1, records.get(1).id());
        assertEquals(0, records.get(1).parentId());
        assertEquals("kept by the build", records.get(1).value());
        // Records that are not object records get null rather than an empty array.
        assertNull(records.get(1).objectAlignments());
        assertEquals(OBJECT, records.get(2).typeId());
        assertEquals("java.lang.String", records.get(2).value());
        assertArrayEquals(new long[]{8, 24}, records.get(2).objectAlignments());
    }

    @Test
    void aTruncatedStreamEndsTheTraversalAfterTheLastWholeRecord() throws IOException {
        byte[] input = threeRecords();
        // Dropping 5 bytes cuts into the last alignment of the 45-byte object record. Only the
        // first two records, of 9 and 26 bytes, are returned, and no exception reaches the test.
        byte[] truncated = java.util.Arrays.copyOf(input, input.length - 5);
        List<Record> records = traverse(truncated);
        assertEquals(2, records.size());
        assertEquals("kept by the build", records.get(1).value());
    }

    @Test
    void theRecordsRebuildTheReasonTree() throws IOException {
        List<Record> records = traverse(threeRecords());
        // The accessors give deserialize four fields of a Record; objectAlignments is not among
        // them.
        Reason root = Deserializer.deserialize(records, new Deserializer.SerializedReasonAccessors<>() {
            @Override
            public int id(Record r) {
                return r.id();
            }

            @Override
            public int typeId(Record r) {
                return r.typeId();
            }

            @Override
            public int parentId(Record r) {
                return r.parentId();
            }

            @Override
            public String value(Record r) {
                return r.value();
            }
        });
        assertInstanceOf(UniverseReason.class, root);
        // Each reason here has a single child, so the iterator's first child is the record written
        // after it.
        Reason description = root.children().iterator().next();
        assertInstanceOf(DescriptionReason.class, description);
        assertSame(root, description.parent());
        Reason object = description.children().iterator().next();
        assertInstanceOf(ObjectReason.class, object);
        assertEquals("java.lang.String", object.value());
        // 2 is the object record's position in the stream.
        assertEquals(2, object.id());
    }
}
