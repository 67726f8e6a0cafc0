/*
 * Writes a reason tree either as a JSON array or as a sequence of binary records read back by
 * Deserializer.traverseBinarySerialization. Every node records its parent as supplied by the
 * visitor, its registry type id and its value if non-empty. Object infos are stored as heap
 * offsets made relative to the image heap start and divided by the object alignment, so each entry
 * counts alignment units rather than bytes. The binary form can skip nodes through a filter and
 * wraps write failures in UncheckedIOException.
 */
package com.oracle.svm.enterprise.hosted.image.reasons.serialization;

import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.image.ImageHeapLayoutInfo;
import com.oracle.svm.enterprise.hosted.image.reasons.Reason;
import com.oracle.svm.enterprise.hosted.image.reasons.ReasonWithObjectInfos;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import jdk.graal.compiler.util.json.JsonBuilder;
import jdk.graal.compiler.util.json.JsonWriter;

public final class Serializer {
    public static void toJSON(Writer writer, Reason root, ImageHeapLayoutInfo heapLayout) throws IOException {
        try (JsonBuilder.ArrayBuilder nodesBuilder = new JsonWriter(writer).arrayBuilder()) {
            for (var visit : Reason.Visitor.create(root)) {
                var node = visit.node();
                // The visitor supplies the parent reference written for each node, which a reader
                // resolves by record position.
                long parent = visit.parent();
                try (JsonBuilder.ObjectBuilder nodeBuilder = nodesBuilder.nextEntry().object()) {
                    addFields(nodeBuilder, node, parent);
                    // JSON drops the objects field when a node has no infos, while the binary form
                    // always writes a count.
                    if (node instanceof ReasonWithObjectInfos reasonWithObjectInfos) {
                        if (reasonWithObjectInfos.hasInfos()) {
                            addObjects(nodeBuilder, reasonWithObjectInfos, heapLayout);
                        }
                    }
                }
            }
        }
    }

    private static void addFields(JsonBuilder.ObjectBuilder nodeBuilder, Reason node, long parent) throws IOException {
        nodeBuilder.append(ReasonTypeRegistry.JSON_PARENT_FIELD, parent);
        nodeBuilder.append(ReasonTypeRegistry.JSON_TYPE_FIELD, ReasonTypeRegistry.typeId(node));
        String value = node.value();
        // Null and empty values are both omitted, so a reader cannot tell them apart.
        if (value != null && !value.isEmpty()) {
            nodeBuilder.append(ReasonTypeRegistry.JSON_VALUE_FIELD, value);
        }
    }

    private static void addObjects(JsonBuilder.ObjectBuilder nodeBuilder, ReasonWithObjectInfos reasonWithObjectInfos, ImageHeapLayoutInfo heapLayout) throws IOException {
        try (JsonBuilder.ArrayBuilder infosBuilder = nodeBuilder.append(ReasonTypeRegistry.JSON_OBJECTS_FIELD).array()) {
            long heapLayoutStartOffset = heapLayout.getStartOffset();
            reasonWithObjectInfos.forEachInfoByOffset(info -> {
                // Example: start offset 4096, object offset 4176, alignment 8 gives 80 bytes,
                // stored as 10.
                long objectOffset = info.getOffset() - heapLayoutStartOffset;
                assert (objectOffset % ObjectLayout.singleton().getAlignment() == 0) : "Image-heap object is not object aligned";
                long compressedObjectOffset = Math.divideExact(objectOffset, ObjectLayout.singleton().getAlignment());
                // The cast boxes the offset so the builder takes it as a single number.
                infosBuilder.append((Long) compressedObjectOffset);
            });
        }
    }

    /**
     * The filter is given to the visitor, which decides which nodes are emitted; only emitted
     * nodes appear in the output.
     */
    public static void toBinary(DataOutput out, Reason root, Predicate<Reason> filter, ImageHeapLayoutInfo heapLayout) {
        for (var visit : Reason.Visitor.create(root, filter)) {
            var node = visit.node();
            int parent = visit.parent();
            try {
                addFields(out, node, parent);
                if (node instanceof ReasonWithObjectInfos reasonWithObjectInfos) {
                    addObjects(out, reasonWithObjectInfos, heapLayout);
                }
            } catch (IOException e) {
                // The IOException is rethrown unchecked, so writing stops at the first failed
                // node.
                throw new UncheckedIOException(e);
            }
        }
    }

    private static void addFields(DataOutput out, Reason node, int parent) throws IOException {
        out.writeInt(parent);
        // The type id is one byte, matching the single byte the reader takes before the value
        // length.
        out.writeByte(ReasonTypeRegistry.typeId(node));
        String value = node.value();
        if (value != null && !value.isEmpty()) {
            byte[] utf8Bytes = value.getBytes(StandardCharsets.UTF_8);
            out.writeInt(utf8Bytes.length);
            out.write(utf8Bytes);
        } else {
            // A zero length tells the reader there are no value bytes and yields a null value.
            out.writeInt(0);
        }
    }

    private static void addObjects(DataOutput out, ReasonWithObjectInfos reasonWithObjectInfos, ImageHeapLayoutInfo heapLayout) throws IOException {
        if (reasonWithObjectInfos.hasInfos()) {
            // The count must equal the number of longs written next, because the reader reads
            // exactly that many.
            out.writeInt(reasonWithObjectInfos.infos().size());
            long heapLayoutStartOffset = heapLayout.getStartOffset();
            int objectAlignment = ObjectLayout.singleton().getAlignment();
            reasonWithObjectInfos.forEachInfoByOffset(info -> {
                long objectOffset = info.getOffset() - heapLayoutStartOffset;
                assert (objectOffset % objectAlignment == 0) : "Image-heap object is not object aligned";
                long compressedObjectOffset = Math.divideExact(objectOffset, objectAlignment);
                out.writeLong(compressedObjectOffset);
            });
        } else {
            // A zero count keeps the record layout the reader expects for every type carrying
            // object infos.
            out.writeInt(0);
        }
    }

}
