package com.oracle.svm.enterprise.hosted.heap;

import com.oracle.svm.core.meta.SharedField;
import com.oracle.svm.core.meta.SharedType;
import com.oracle.svm.core.util.ByteArrayReader;
import com.oracle.svm.core.util.VMError;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

import jdk.vm.ci.meta.ResolvedJavaField;

import jdk.graal.compiler.core.common.util.TypeConversion;
import jdk.graal.compiler.core.common.util.UnsafeArrayTypeWriter;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Produces the byte format that the runtime reads from TypeMetadataSupport.
 */
public class TypeInfoWriter {

    /**
     * Write class names with fields, both static and instance, in a compact format to an array of
     * bytes.
     *
     * Data format:
     * <pre>
     * ClassData {
     *     String name;
     *     // zero terminated list of instance fields
     *     List&lt;FieldData&gt; instanceFields;
     *     // zero terminated list of static fields that are written and accessed
     *     List&lt;FieldData&gt; staticFields;
     * }
     * FieldData {
     *     String name;
     *     u1 kind;
     *     u1 storageKind;
     *     u4 location; // big-endian
     * }
     * List {
     *     {@code List<T>}... items;
     *     u1 0; // zero terminator
     * }
     * String {
     *     u1... bytes; // UTF-8 bytes without trailing null
     *     u1 0; // zero terminator
     * }
     * </pre>
     *
     * Instance and static fields are each written in reverse order. Fields with a negative location
     * are skipped.
     *
     * @param types the types to encode
     * @return byte array containing encoded type data.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static byte[] encodeTypes(Collection<? extends SharedType> types) {
        UnsafeArrayTypeWriter writer = UnsafeArrayTypeWriter.create(ByteArrayReader.supportsUnalignedMemoryAccess());
        writeTypes(writer, types);
        // Sizes the result to exactly the bytes written; asS4 rejects a count that does not fit in
        // an int.
        byte[] bytes = new byte[TypeConversion.asS4(writer.getBytesWritten())];
        return writer.toArray(bytes);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static void writeTypes(UnsafeArrayTypeWriter writer, Collection<? extends SharedType> types) {
        for (SharedType type : types) {
            // Only instance classes are encoded; interfaces, arrays and primitive types are
            // skipped.
            if (!type.isInstanceClass()) {
                continue;
            }
            ResolvedJavaField[] iFields = type.getInstanceFields(false);
            ResolvedJavaField[] sFields = type.getStaticFields();
            // A class with no fields of either kind is left out entirely, so a reader never sees
            // an empty record.
            if (iFields.length == 0 && sFields.length == 0) {
                continue;
            }
            writeString(writer, type.toClassName());
            for (ResolvedJavaField f : reverseFields(iFields)) {
                if (f instanceof SharedField) {
                    writeField((SharedField) f, writer);
                }
            }
            // A zero byte ends the instance field list; field names are non-empty, so a zero byte
            // at a name's start can only be a terminator.
            writer.putU1(0);
            for (ResolvedJavaField f : reverseFields(sFields)) {
                if (f instanceof SharedField) {
                    SharedField sf = (SharedField) f;
                    // Static fields are written only if both written and accessed.
                    if (sf.isWritten() && sf.isAccessed()) {
                        writeField(sf, writer);
                    }
                }
            }
            // A zero byte ends the static field list; the next byte starts the following class
            // name, or the data ends.
            writer.putU1(0);
        }
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static void writeField(SharedField f, UnsafeArrayTypeWriter writer) {
        int location = f.getLocation();
        // A negative location means the field has no storage, so it is dropped from the list
        // without a trace.
        if (location < 0) {
            return;
        }
        writeString(writer, f.getName());
        writer.putU1(f.getJavaKind().getTypeChar());
        writer.putU1(f.getStorageKind().getTypeChar());
        // The location is written big-endian: for example, 0x00000118 becomes bytes 00 00 01 18.
        writer.putU1(location >>> 24 & 0xff);
        writer.putU1(location >>> 16 & 0xff);
        writer.putU1(location >>> 8 & 0xff);
        writer.putU1(location >>> 0 & 0xff);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static ResolvedJavaField[] reverseFields(ResolvedJavaField[] fields) {
        // Returns a new reversed copy, so the caller's array is left unchanged.
        ResolvedJavaField[] reversed = new ResolvedJavaField[fields.length];
        for (int i = 0; i < fields.length; i += 1) {
            reversed[fields.length - 1 - i] = fields[i];
        }
        return reversed;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static void writeString(UnsafeArrayTypeWriter writer, String string) {
        try {
            // Encoded as UTF-8, which every JVM supports, so the catch branch is not expected to
            // be reached.
            byte[] bytes = string.getBytes("UTF-8");
            for (byte b : bytes) {
                writer.putU1(b);
            }
            // Names are zero-terminated, so a name containing a NUL character would end it early
            // for a reader.
            writer.putU1(0);
        } catch (UnsupportedEncodingException e) {
            VMError.shouldNotReachHere(e);
        }
    }

}
