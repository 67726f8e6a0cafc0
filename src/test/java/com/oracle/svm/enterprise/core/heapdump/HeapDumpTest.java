/*
 * Builds a tiny heap: an int array, a holder referring to it, and an object array holding both
 * plus a null. A fake Heap serves it, and the platform heap dump support is asked to dump it to a
 * temporary file. The file is then parsed as HPROF: string, class-load and heap-dump-segment
 * records fill maps of names, class names, class dumps, objects and references. The test checks
 * that each walked object appears once, with its class, size and outgoing references. Writing goes
 * through a writer that uses the file stream's channel for position and seek.
 */
package com.oracle.svm.enterprise.core.heapdump;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.heap.ObjectVisitor;

/** A heap dump request with a file name reaches the heap dumper, which writes what the heap walker walks as an HPROF dump. */
class HeapDumpTest {

    /**
     * Its single reference field means its instance dump holds exactly one 8-byte id.
     */
    static final class Holder {
        Object held;
    }

    /** Writes into the file stream itself, as the POSIX writer writes into its descriptor. */
    private static final class StreamWriter extends HeapDumpSupport.HeapDumpWriter {
        /**
         * The instance registered below holds null here, while writers made by createWriter hold
         * the dump file's stream.
         */
        private final FileOutputStream stream;

        StreamWriter(FileOutputStream stream) {
            this.stream = stream;
        }

        @Override
        public HeapDumpSupport.HeapDumpWriter createWriter(FileOutputStream fileStream) {
            return new StreamWriter(fileStream);
        }

        @Override
        public void write(int b) throws IOException {
            stream.write(b);
        }

        @Override
        protected long position() {
            try {
                // Writes go straight to the stream, so the channel position equals the number of
                // bytes written so far.
                return stream.getChannel().position();
            } catch (IOException e) {
                // Returns -1 to report that the position could not be read, instead of throwing.
                return -1;
            }
        }

        @Override
        protected long seek(long offset) {
            try {
                // Moves the file position so that later writes overwrite from there, and returns
                // the new offset, or -1 on failure.
                stream.getChannel().position(offset);
                return offset;
            } catch (IOException e) {
                return -1;
            }
        }
    }

    /**
     * Clearing both before and after keeps singletons from other tests from leaking in or out.
     */
    @BeforeEach
    @AfterEach
    void clear() {
        ImageSingletons.clear();
    }

    @Test
    void theDumpHoldsEachWalkedObjectWithItsClassSizeAndReferences(@TempDir Path dir) throws IOException {
        int[] numbers = {1, 2, 3};
        Holder holder = new Holder();
        holder.held = numbers;
        // The trailing null checks that a null element is written as id 0.
        Object[] array = {holder, numbers, null};
        // afterRegistration is called with null as its argument.
        new HeapWalkerFeature().afterRegistration(null);
        // Registered with no stream of its own; writers over the file come from its createWriter.
        ImageSingletons.add(HeapDumpSupport.HeapDumpWriter.class, new StreamWriter(null));
        ImageSingletons.add(Heap.class, new Heap() {
            @Override
            public boolean walkImageHeapObjects(ObjectVisitor visitor) {
                // a class in the image heap has its class dump, no object dump
                return visitor.visitObject(Holder.class) && visitor.visitObject(array);
            }

            @Override
            public boolean walkCollectedHeapObjects(ObjectVisitor visitor) {
                // The image walk visits Holder.class and the array, and this walk visits holder
                // and numbers; each && stops its walk once a visit returns false.
                return visitor.visitObject(holder) && visitor.visitObject(numbers);
            }
        });
        Path file = dir.resolve("app.hprof");
        ImageSingletons.lookup(org.graalvm.nativeimage.impl.HeapDumpSupport.class).dumpHeap(file.toString(), false);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file)));
        // The HPROF header is the 18-character format name plus its terminating zero byte, 19
        // bytes in all.
        assertEquals("JAVA PROFILE 1.0.2\0", new String(in.readNBytes(19), StandardCharsets.US_ASCII));
        // The identifier size is 8, so every id below is read as a long.
        assertEquals(8, in.readInt());
        // Skips the header's timestamp.
        in.readLong();
        Map<Long, String> names = new HashMap<>();
        Map<Long, String> classNames = new HashMap<>();
        Map<Long, String> classDumps = new HashMap<>();
        Map<Long, String> objects = new HashMap<>();
        Map<Long, List<Long>> references = new HashMap<>();
        // Each top-level record is a tag byte, then a 4-byte time offset that is skipped, then a
        // 4-byte body length.
        while (in.available() > 0) {
            int tag = in.readUnsignedByte();
            in.readInt();
            int length = in.readInt();
            if (tag == 0x01) {
                // Tag 0x01 is a UTF-8 string: an 8-byte id followed by length - 8 bytes of text.
                names.put(in.readLong(), new String(in.readNBytes(length - 8), StandardCharsets.UTF_8));
            } else if (tag == 0x02) {
                // Tag 0x02 loads a class: serial number, class id, stack trace serial, then the id
                // of its name string, which must already be in names.
                in.readInt();
                long id = in.readLong();
                in.readInt();
                classNames.put(id, names.get(in.readLong()));
            } else if (tag == 0x1C) {
                // Tag 0x1C is a heap dump segment, and its sub-records run until length bytes are
                // consumed, measured as the drop in available().
                int end = in.available() - length;
                while (in.available() > end) {
                    int subTag = in.readUnsignedByte();
                    long id = in.readLong();
                    // Every sub-record starts with the object id and a 4-byte stack trace serial,
                    // read here once for all kinds.
                    in.readInt();
                    List<Long> refs = new ArrayList<>();
                    // A 0x20 class dump holds the superclass id, then five skipped ids (loader,
                    // signers, protection domain and two reserved), then the instance size.
                    if (subTag == 0x20) {
                        long superClass = in.readLong();
                        in.skipNBytes(5 * 8);
                        StringBuilder dump = new StringBuilder(classNames.get(id) + " < " + classNames.get(superClass) + " " + in.readInt() + " bytes:");
                        // Skips the constant-pool count and the static-field count, two bytes
                        // each; this parse holds only while both are zero.
                        in.skipNBytes(4);
                        // Each instance field is a name id and a one-byte type, and type 2 is an
                        // object reference.
                        for (int i = in.readUnsignedShort(); i > 0; i--) {
                            dump.append(' ').append(names.get(in.readLong())).append('/').append(in.readUnsignedByte());
                        }
                        classDumps.put(id, dump.toString());
                    } else if (subTag == 0x21) {
                        // A 0x21 instance dump holds the class id, the byte count of the fields,
                        // and then the field values.
                        String className = classNames.get(in.readLong());
                        int size = in.readInt();
                        refs.add(in.readLong()); // the one field of its class, a reference
                        objects.put(id, className + " " + size + " bytes");
                    } else if (subTag == 0x22) {
                        // A 0x22 object array holds the element count, the array class id, then
                        // one id per element, with 0 for null.
                        int count = in.readInt();
                        objects.put(id, classNames.get(in.readLong()) + " " + count + " elements");
                        for (int i = 0; i < count; i++) {
                            refs.add(in.readLong());
                        }
                    } else {
                        // Any other sub-record in a segment must be 0x23, a primitive array:
                        // count, element type, then the elements.
                        assertEquals(0x23, subTag);
                        int count = in.readInt();
                        int type = in.readUnsignedByte();
                        objects.put(id, "type " + type + " " + count + " elements");
                        // Skips 4 bytes per element, which fits int elements such as type 10 here.
                        in.skipNBytes(count * 4L);
                    }
                    references.put(id, refs);
                }
            } else {
                // Outside segments, only 0x2C, the heap dump end record, may appear.
                assertEquals(0x2C, tag);
            }
        }

        // Expected class dumps: the two array classes and Object with size 0, and Holder with 8
        // bytes and its one reference field.
        assertEquals(Set.of("[I < java/lang/Object 0 bytes:", "[Ljava/lang/Object; < java/lang/Object 0 bytes:", "java/lang/Object < null 0 bytes:",
                        "com/oracle/svm/enterprise/core/heapdump/HeapDumpTest$Holder < java/lang/Object 8 bytes: held/2"), Set.copyOf(classDumps.values()));
        Set<String> described = new TreeSet<>();
        // Each object is described with its references replaced by their descriptions and id 0
        // printed as null; the TreeSet makes the order irrelevant.
        objects.forEach((id, object) -> described.add(object + " -> " + references.get(id).stream().map(ref -> ref == 0 ? "null" : objects.get(ref)).toList()));
        // Exactly three objects are expected: the object array points at holder, the int array and
        // null; holder points at the int array; the int array points at nothing.
        assertEquals(Set.of("[Ljava/lang/Object; 3 elements -> [com/oracle/svm/enterprise/core/heapdump/HeapDumpTest$Holder 8 bytes, type 10 3 elements, null]",
                        "com/oracle/svm/enterprise/core/heapdump/HeapDumpTest$Holder 8 bytes -> [type 10 3 elements]",
                        "type 10 3 elements -> []"), described);
    }
}
