/*
 * Rebuilds a reason tree from serialized records, either from an in-memory list read through
 * accessors or by streaming the binary record format that Serializer.toBinary writes. Each binary
 * record holds an int parent index, a byte type id, an int UTF-8 value length with its bytes, and,
 * for types the registry marks as having object infos, an int count followed by that many longs.
 * In both paths a parent is named by its position in the record sequence, so a parent must come
 * before its children.
 */
package com.oracle.svm.enterprise.hosted.image.reasons.serialization;

import com.oracle.svm.enterprise.hosted.image.reasons.Reason;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Contains a utility method to traverse or deserialize a previously serialized
 * {@link Reason reason} tree, given a source of serialized reasons.
 */
public final class Deserializer {

    @Platforms(Platform.HOSTED_ONLY.class)
    public static <T> Reason deserialize(List<T> serializedReasons, SerializedReasonAccessors<T> accessors) {
        List<Reason> reasons = new ArrayList<>();

        for (var serialized : serializedReasons) {
            // A negative parent id marks a node with no parent; otherwise it is an index into the
            // reasons already built, e.g. records [p=-1, p=0, p=1] form a chain root→a→b.
            int parentId = accessors.parentId(serialized);
            Reason parent = (parentId >= 0) ? reasons.get(parentId) : null;

            // The registry uses this byte as an index into its ordered type table, so it must fit
            // a known type ordinal.
            byte typeId = (byte) accessors.typeId(serialized);
            int id = accessors.id(serialized);
            String value = accessors.value(serialized);
            Reason reason = ReasonTypeRegistry.createFromDeserialized(typeId, id, parent, value);
            reasons.add(reason);
        }

        // An empty input list yields null; otherwise the first record built is returned.
        return reasons.isEmpty() ? null : reasons.getFirst();
    }

    private static void traverseBinarySerialization(DataInput in, SerializedReasonConsumer consumer) throws IOException {
        try {
            int index = 0;
            while (true) {
                int parent = in.readInt();
                byte typeId = in.readByte();
                int valueLength = in.readInt();
                String value = null;
                // Serializer writes length 0 for both null and empty values, so both come back
                // here as null.
                if (valueLength > 0) {
                    byte[] valueBytes = new byte[valueLength];
                    in.readFully(valueBytes);
                    value = new String(valueBytes, StandardCharsets.UTF_8);
                }
                long[] objectAlignments = null;
                // Whether the alignment block follows depends only on the type id, so reader and
                // writer must agree on which types carry object infos.
                if (ReasonTypeRegistry.isReasonWithObjectInfos(typeId)) {
                    int numberObjectAlignments = in.readInt();
                    objectAlignments = new long[numberObjectAlignments];
                    for (int i = 0; i < objectAlignments.length; i++) {
                        long objectAlignment = in.readLong();
                        objectAlignments[i] = objectAlignment;
                    }
                }
                // The record's zero-based position in the stream is passed as its id, matching the
                // parent indices used by later records.
                consumer.accept(index, typeId, parent, value, objectAlignments);
                index++;
            }
        } catch (EOFException eof) {
            /* Reached end of input. */
        }
    }

    /**
     * Adapts the record stream into objects of type T built by the factory, then hands each object
     * to the consumer in stream order.
     */
    public static <T> void traverseBinarySerialization(DataInput in, SerializedReasonFactory<T> factory, SerializedObjectConsumer<T> consumer) throws IOException {
        traverseBinarySerialization(in, (id, typeId, parentId, value, objectAlignments) -> {
            T serializedReason = factory.create(id, typeId, parentId, value, objectAlignments);
            consumer.accept(serializedReason);
        });
    }

    @FunctionalInterface
    public interface SerializedReasonConsumer {
        void accept(int id, byte typeId, int parentId, String value, long[] objectAlignments) throws IOException;
    }

    @FunctionalInterface
    public interface SerializedObjectConsumer<T> {
        void accept(T serialized) throws IOException;
    }

    @FunctionalInterface
    public interface SerializedReasonFactory<T> {
        T create(int id, byte typeId, int parentId, String value, long[] objectAlignments);
    }

    public interface SerializedReasonAccessors<T> {
        int id(T object);

        int typeId(T object);

        int parentId(T object);

        String value(T object);
    }

}
