// A plain stand-in for the heap dump writer that no part holds: it writes what HeapWalker walks in the HPROF format.
package com.oracle.svm.enterprise.core.heapdump;

import com.oracle.svm.core.heap.ObjectVisitor;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.enterprise.core.HeapDumper;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.Pointer;

/**
 * The heap dumper that HeapWalkerFeature installs. It writes a heap dump in the HPROF format
 * (1.0.2): a name and a class record for each class of the objects that HeapWalker walks, then one
 * heap dump segment with the references the stacks hold, a dump of each class and a dump of each
 * object with its field values or elements. Values are read by reflection; ids number the objects
 * and names in the order they are met.
 */
public final class HeapDumpContainer extends HeapDumper {

    /**
     * Looks up the registered writer factory, wraps the file stream in a writer that can report
     * and change its position, writes the whole dump through a fresh Dump and then flushes the
     * writer.
     */
    @Override
    public void writeHeapDump(FileOutputStream heapDumpFileStream, boolean isIsolateCrashed) throws IOException {
        HeapDumpSupport.HeapDumpWriter writer = ImageSingletons.lookup(HeapDumpSupport.HeapDumpWriter.class).createWriter(heapDumpFileStream);
        new Dump(writer).write(HeapWalker.getInstance().getAccessor());
        writer.flush();
    }

    /**
     * Always throws, so a dump is produced only through the file-stream method above.
     */
    @Override
    public void writeHeapDumpData(OutputTarget target, boolean isIsolateCrashed) {
        throw new UnsupportedOperationException("an OutputTarget has no members to write a dump to");
    }

    /**
     * Holds the state of one dump: the objects and classes collected in one heap walk, the ids
     * assigned so far and the cached field arrays; one instance serves one write() call, since ids
     * and names pile up across it.
     */
    private static final class Dump {
        /**
         * Every id is written with writeLong and the header announces this size, so writeId,
         * name() and this constant must change together.
         */
        private static final int ID_SIZE = 8;
        /**
         * UTF8, LOAD_CLASS, HEAP_DUMP_SEGMENT and HEAP_DUMP_END are top-level record tags; the
         * root and dump tags below are sub-record tags written only inside the segment.
         */
        private static final int UTF8 = 0x01;
        private static final int LOAD_CLASS = 0x02;
        private static final int HEAP_DUMP_SEGMENT = 0x1C;
        private static final int HEAP_DUMP_END = 0x2C;
        private static final int ROOT_JAVA_FRAME = 0x03;
        private static final int CLASS_DUMP = 0x20;
        private static final int INSTANCE_DUMP = 0x21;
        private static final int OBJECT_ARRAY_DUMP = 0x22;
        private static final int PRIMITIVE_ARRAY_DUMP = 0x23;
        /** The basic type of references; the primitive types are 4 to 11 in this order. */
        private static final int OBJECT = 2;
        /**
         * The index here plus 4 is the basic type code, and PRIMITIVE_SIZES follows the same
         * order: int has index 6, so its code is 10 and its size 4 bytes.
         */
        private static final List<Class<?>> PRIMITIVES = List.of(boolean.class, char.class, float.class, double.class, byte.class, short.class, int.class, long.class);
        private static final int[] PRIMITIVE_SIZES = {1, 2, 4, 8, 1, 2, 4, 8};

        private final HeapDumpSupport.HeapDumpWriter writer;
        private final DataOutputStream out;
        /**
         * Keyed by identity, so two equal but distinct objects still get distinct ids; null never
         * enters and is written as id 0.
         */
        private final Map<Object, Long> ids = new IdentityHashMap<>();
        private final Map<String, Long> names = new HashMap<>();
        /**
         * Caching keeps one array per class, so the field order of a class dump and of every
         * instance dump of that class is the same, and reflection and setAccessible run once per
         * class.
         */
        private final Map<Class<?>, Field[]> fields = new HashMap<>();
        private final List<Object> objects = new ArrayList<>();
        /**
         * Insertion order makes the LOAD_CLASS serials and the class dumps follow the order
         * classes were first met, with each superclass listed once.
         */
        private final Set<Class<?>> classes = new LinkedHashSet<>();
        /**
         * Shared by objects and names, so an object id never equals a name id.
         */
        private long lastId;

        Dump(HeapDumpSupport.HeapDumpWriter writer) {
            this.writer = writer;
            this.out = new DataOutputStream(writer);
        }

        /**
         * Walks the heap first and writes afterwards, because every class and name must have its
         * top-level record before the segment opens.
         */
        void write(HeapWalker.HeapWalkerAccess heap) throws IOException {
            // Records each object in walk order, gives it an id and adds its class chain; for a
            // Class object the chain starts at that class, not at java.lang.Class.
            ObjectVisitor collector = object -> {
                objects.add(object);
                id(object);
                for (Class<?> c = object instanceof Class<?> clazz ? clazz : object.getClass(); c != null; c = c.getSuperclass()) {
                    classes.add(c);
                }
                return true;
            };
            heap.walkHeap(collector, collector);

            // Header: the format string with its NUL terminator, the id size and the time in
            // milliseconds.
            out.write("JAVA PROFILE 1.0.2\0".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(ID_SIZE);
            out.writeLong(System.currentTimeMillis());
            int serial = 0;
            for (Class<?> c : classes) {
                // The class name goes in internal form, e.g. java.lang.String becomes
                // java/lang/String; its id is taken before LOAD_CLASS opens, since name() may
                // write a UTF8 record of its own.
                long name = name(c.getName().replace('.', '/'));
                // Writes the field names now so that writeClass, called inside the segment, only
                // finds cached ids and never starts a top-level record there.
                for (Field field : fields(c)) {
                    name(field.getName());
                }
                // Body of 24 bytes: serial, class id, stack trace serial and name id.
                record(LOAD_CLASS, 4 + ID_SIZE + 4 + ID_SIZE);
                out.writeInt(++serial);
                writeId(c);
                out.writeInt(0);
                out.writeLong(name);
            }

            // The segment's length is known once it is written.
            record(HEAP_DUMP_SEGMENT, 0);
            // The position just after the 9-byte record header, so start - 4 is the length field.
            long start = writer.position();
            heap.walkStacks(new StackRoots());
            for (Class<?> c : classes) {
                writeClass(c);
            }
            for (Object object : objects) {
                writeObject(object);
            }
            long end = writer.position();
            // Seeks back to the length field, writes the body length, then returns to the end; a
            // body from 500 to 1500 puts 1000 at position 496.
            writer.seek(start - 4);
            out.writeInt((int) (end - start));
            writer.seek(end);
            record(HEAP_DUMP_END, 0);
        }

        /**
         * Every record header is 9 bytes: tag, a zero time offset and the body length.
         */
        private void record(int tag, int length) throws IOException {
            out.writeByte(tag);
            out.writeInt(0);
            out.writeInt(length);
        }

        /**
         * A non-null object gets the next counter value the first time it is asked for, so objects
         * met only as field values or stack slots still get ids.
         */
        private long id(Object object) {
            return object == null ? 0 : ids.computeIfAbsent(object, o -> ++lastId);
        }

        private void writeId(Object object) throws IOException {
            out.writeLong(id(object));
        }

        /** The id of the name, written in a record of its own where it first comes. */
        private long name(String name) throws IOException {
            // A new name is written at once as its own UTF8 record, e.g. "value" with body length
            // 8 + 5 = 13, so calls must not fall inside another record.
            Long id = names.get(name);
            if (id == null) {
                id = ++lastId;
                names.put(name, id);
                byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
                record(UTF8, ID_SIZE + bytes.length);
                out.writeLong(id);
                out.write(bytes);
            }
            return id;
        }

        /** The instance fields that the class declares. */
        private Field[] fields(Class<?> c) {
            return fields.computeIfAbsent(c, k -> {
                // Only instance fields are kept; inherited ones come from the superclass's own
                // entry, and setAccessible lets field.get read private fields.
                Field[] declared = Arrays.stream(k.getDeclaredFields()).filter(f -> !Modifier.isStatic(f.getModifiers())).toArray(Field[]::new);
                AccessibleObject.setAccessible(declared, true);
                return declared;
            });
        }

        private static int type(Class<?> type) {
            // A reference maps to 2; long maps to 4 + 7 = 11.
            return type.isPrimitive() ? 4 + PRIMITIVES.indexOf(type) : OBJECT;
        }

        private static int size(Class<?> type) {
            return type.isPrimitive() ? PRIMITIVE_SIZES[PRIMITIVES.indexOf(type)] : ID_SIZE;
        }

        /** The bytes of the field values of an instance, its class's first. */
        private int instanceSize(Class<?> c) {
            // Sums over the whole superclass chain: an int field and a reference field over Object
            // give 4 + 8 = 12.
            int size = 0;
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                for (Field field : fields(k)) {
                    size += size(field.getType());
                }
            }
            return size;
        }

        private void writeClass(Class<?> c) throws IOException {
            out.writeByte(CLASS_DUMP);
            writeId(c);
            // Stack trace serial, then the superclass id, which is 0 when getSuperclass() returns
            // null.
            out.writeInt(0);
            writeId(c.getSuperclass());
            // class loader, signers, protection domain and two reserved ids
            for (int i = 0; i < 5; i++) {
                writeId(null);
            }
            out.writeInt(instanceSize(c));
            out.writeShort(0); // constant pool
            out.writeShort(0); // static fields
            // Lists only the class's own instance fields; a reader finds inherited ones through
            // the superclass dumps.
            out.writeShort(fields(c).length);
            for (Field field : fields(c)) {
                out.writeLong(name(field.getName()));
                out.writeByte(type(field.getType()));
            }
        }

        private void writeObject(Object object) throws IOException {
            Class<?> c = object.getClass();
            // A Class object gets no dump of its own; its class dump carries its id.
            if (object instanceof Class<?>) {
                // its class dump stands for it
                return;
            } else if (c.isArray() && c.getComponentType().isPrimitive()) {
                int length = Array.getLength(object);
                out.writeByte(PRIMITIVE_ARRAY_DUMP);
                writeId(object);
                out.writeInt(0);
                out.writeInt(length);
                out.writeByte(type(c.getComponentType()));
                for (int i = 0; i < length; i++) {
                    // Array.get boxes each element and writeValue writes it back in its primitive
                    // width.
                    writeValue(c.getComponentType(), Array.get(object, i));
                }
            } else if (c.isArray()) {
                Object[] elements = (Object[]) object;
                out.writeByte(OBJECT_ARRAY_DUMP);
                writeId(object);
                out.writeInt(0);
                out.writeInt(elements.length);
                // The array's class was added by the collector, so a class dump with this id
                // exists in the segment.
                writeId(c);
                for (Object element : elements) {
                    writeId(element);
                }
            } else {
                out.writeByte(INSTANCE_DUMP);
                writeId(object);
                out.writeInt(0);
                writeId(c);
                out.writeInt(instanceSize(c));
                // Values go in the order instanceSize counts them: the object's class first, then
                // each superclass up to Object.
                for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                    for (Field field : fields(k)) {
                        try {
                            writeValue(field.getType(), field.get(object));
                        } catch (IllegalAccessException e) {
                            // The method may only throw IOException, so a failed reflective read
                            // is wrapped in one.
                            throw new IOException(e);
                        }
                    }
                }
            }
        }

        private void writeValue(Class<?> type, Object value) throws IOException {
            if (!type.isPrimitive()) {
                writeId(value);
                return;
            }
            // PRIMITIVES holds eight types and seven are matched above, so the default case
            // receives only a boxed long.
            switch (value) {
                case Boolean b -> out.writeBoolean(b);
                case Character ch -> out.writeChar(ch);
                case Float f -> out.writeFloat(f);
                case Double d -> out.writeDouble(d);
                case Byte b -> out.writeByte(b);
                case Short s -> out.writeShort(s);
                case Integer i -> out.writeInt(i);
                default -> out.writeLong((Long) value);
            }
        }

        /** Writes each reference that a frame of a stack holds as a root. */
        private final class StackRoots extends HeapWalker.StackWalkVisitor {
            /**
             * Reads the object in the slot, decompressing when compressed is set, and writes it as
             * a frame root; the checked exception is wrapped because the visitor method cannot
             * throw it, and true keeps the walk going.
             */
            @Override
            public boolean visitObjectReference(Pointer objRef, boolean compressed, Object holderObject) {
                try {
                    out.writeByte(ROOT_JAVA_FRAME);
                    writeId(ReferenceAccess.singleton().readObjectAt(objRef, compressed));
                    out.writeInt(0); // thread serial number
                    // Thread serial 0 and frame number -1 are written for every root.
                    out.writeInt(-1); // frame number
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return true;
            }
        }
    }
}
