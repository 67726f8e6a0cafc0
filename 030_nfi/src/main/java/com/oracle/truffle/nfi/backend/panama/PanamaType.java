package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * A native type of this backend: its memory layout, which also gives the Java type a value of it
 * has in a call, and the node that converts a managed value to that type. Pointers pass as longs,
 * strings as the address of a C string.
 */
final class PanamaType {

    final NativeSimpleType type;
    /** Null for void. */
    final MemoryLayout layout;

    private PanamaType(NativeSimpleType type, MemoryLayout layout) {
        this.type = type;
        this.layout = layout;
    }

    static PanamaType create(NativeSimpleType type) {
        // Signed and unsigned types of one width share a layout: Java has no unsigned integers,
        // and the bits passed are the same.
        return new PanamaType(type, switch (type) {
            case VOID -> null;
            case UINT8, SINT8 -> ValueLayout.JAVA_BYTE;
            case UINT16, SINT16 -> ValueLayout.JAVA_SHORT;
            case UINT32, SINT32 -> ValueLayout.JAVA_INT;
            // Pointers pass as 64-bit longs, not as address segments.
            case UINT64, SINT64, POINTER -> ValueLayout.JAVA_LONG;
            case FLOAT -> ValueLayout.JAVA_FLOAT;
            case DOUBLE -> ValueLayout.JAVA_DOUBLE;
            case STRING -> ValueLayout.ADDRESS;
            // FP80, FP128, OBJECT and NULLABLE have no layout here and fail when the type is
            // created.
            default -> throw new IllegalArgumentException("The foreign function backend has no type " + type);
        });
    }

    Class<?> carrier() {
        // Every non-null layout that create makes is a ValueLayout, so the cast holds.
        return layout == null ? void.class : ((ValueLayout) layout).carrier();
    }

    ArgumentNode createArgumentNode() {
        return switch (type) {
            case VOID -> ArgumentNodeFactory.ToVOIDNodeGen.create(this);
            case UINT8, SINT8 -> ArgumentNodeFactory.ToINT8NodeGen.create(this);
            case UINT16, SINT16 -> ArgumentNodeFactory.ToINT16NodeGen.create(this);
            case UINT32, SINT32 -> ArgumentNodeFactory.ToINT32NodeGen.create(this);
            case UINT64, SINT64 -> ArgumentNodeFactory.ToINT64NodeGen.create(this);
            case POINTER -> ArgumentNodeFactory.ToPointerNodeGen.create(this);
            case FLOAT -> ArgumentNodeFactory.ToFLOATNodeGen.create(this);
            case DOUBLE -> ArgumentNodeFactory.ToDOUBLENodeGen.create(this);
            // Only STRING reaches this branch, since create rejects every other type.
            default -> ArgumentNodeFactory.ToSTRINGNodeGen.create(this);
        };
    }

    /** A value of this type that native code gave, as a managed value: a C string is read. */
    Object toManaged(Object value) {
        // A segment is a C string that native code returned; the native NULL becomes null.
        if (value instanceof MemorySegment segment) {
            // The size is widened so getString can read up to the terminating zero byte.
            return segment.equals(MemorySegment.NULL) ? null : segment.reinterpret(Long.MAX_VALUE).getString(0);
        }
        return value;
    }
}
