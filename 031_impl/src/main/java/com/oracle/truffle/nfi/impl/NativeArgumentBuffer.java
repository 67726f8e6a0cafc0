package com.oracle.truffle.nfi.impl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The arguments of one native call, one slot after the other in native byte order. Managed
 * objects that go to native by reference, such as Java arrays, take a pointer slot and are kept
 * beside the bytes, in order, for the call to pin them.
 */
final class NativeArgumentBuffer {

    private final ByteBuffer prim;
    private final Object[] objects;
    private int objectCount;

    NativeArgumentBuffer(int primSize, int objectCount) {
        // ByteBuffer defaults to big-endian; native order makes each slot read as the native call
        // expects it.
        this.prim = ByteBuffer.allocate(primSize).order(ByteOrder.nativeOrder());
        this.objects = new Object[objectCount];
    }

    void putPointer(long pointer, int size) {
        // A 4-byte slot keeps only the low 32 bits of the pointer; any other size writes all 8
        // bytes.
        if (size == 4) {
            prim.putInt((int) pointer);
        } else {
            prim.putLong(pointer);
        }
    }

    /**
     * The size must match the one used when the slot was written, or later slots are read out of
     * step.
     */
    long getPointer(int size) {
        return size == 4 ? prim.getInt() : prim.getLong();
    }

    /** Takes a pointer slot for a managed object, which is put there when the call runs. */
    void putObject(Object value, int size) {
        // More objects than the constructor's count throws ArrayIndexOutOfBoundsException.
        objects[objectCount++] = value;
        // The zero placeholder keeps the slot's size and position, so later arguments land where
        // the call expects them.
        putPointer(0, size);
    }

    Object getObject(int index) {
        return objects[index];
    }

    int getObjectCount() {
        return objectCount;
    }
}
