/*
 * Implements jnr-ffi's Pointer over raw native memory at a fixed address, so memory owned by
 * native code can be read and written from Java. Each accessor adds the offset to address() and
 * reads or writes at that absolute location with Graal word pointers, with no bounds check, as
 * size() reports Long.MAX_VALUE. Array copies pin the Java array so the garbage collector cannot
 * move it during memmove or memcpy. fromWord and toWord convert between this class and word-typed
 * pointers, mapping null to address zero and back.
 */
package com.oracle.svm.jnr.ffi;

import com.oracle.svm.core.posix.headers.LibC;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import jnr.ffi.Address;
import jnr.ffi.Pointer;
import jnr.ffi.Type;
import jnr.ffi.provider.BoundedMemoryIO;

import org.graalvm.nativeimage.PinnedObject;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CTypeConversion;
import org.graalvm.word.PointerBase;
import org.graalvm.word.WordFactory;

public class SubstratePointer extends Pointer {

    /**
     * Address zero becomes a Java null, so callers can tell a NULL native pointer apart from a
     * usable one; getPointer relies on this.
     */
    public static Pointer fromWord(PointerBase ptr) {
        return ptr.isNull() ? null : new SubstratePointer(SubstrateRuntime.getInstance(), ptr.rawValue());
    }

    @SuppressWarnings("unchecked")
    public static <T extends PointerBase> T toWord(Pointer ptr) {
        return (T) (ptr == null ? WordFactory.nullPointer() : WordFactory.pointer(ptr.address()));
    }

    public SubstratePointer(jnr.ffi.Runtime runtime, long handle) {
        // The third argument marks the pointer as direct, meaning it points at native memory
        // rather than into a Java array.
        super(runtime, handle, true);
    }

    @Override
    public Object array() {
        // No Java array backs this memory, which matches hasArray returning false.
        throw new UnsupportedOperationException("no array");
    }

    @Override
    public int arrayLength() {
        throw new UnsupportedOperationException("no array");
    }

    @Override
    public int arrayOffset() {
        throw new UnsupportedOperationException("no array");
    }

    @Override
    public void checkBounds(long offset, long size) {
        throw new RuntimeException("Unimplemented SubstratePointer method: checkBounds");
    }

    @Override
    public void get(long offset, byte[] bytes, int i, int length) {
        // Copies length bytes from address()+offset into bytes starting at index i; the array
        // stays pinned only for the duration of the copy.
        org.graalvm.word.Pointer src = WordFactory.pointer(address() + offset);
        try (PinnedObject pinned = PinnedObject.create(bytes)) {
            org.graalvm.word.Pointer dst = pinned.addressOfArrayElement(i);
            LibC.memmove(dst, src, WordFactory.unsigned(length));
        }
    }

    @Override
    public void get(long offset, short[] shorts, int i, int length) {
        throw new RuntimeException("Unimplemented SubstratePointer method: get");
    }

    @Override
    public void get(long offset, int[] ints, int i, int length) {
        throw new RuntimeException("Unimplemented SubstratePointer method: get");
    }

    @Override
    public void get(long offset, long[] longs, int i, int length) {
        throw new RuntimeException("Unimplemented SubstratePointer method: get");
    }

    @Override
    public void get(long offset, float[] floats, int i, int length) {
        throw new RuntimeException("Unimplemented SubstratePointer method: get");
    }

    @Override
    public void get(long offset, double[] doubles, int i, int length) {
        throw new RuntimeException("Unimplemented SubstratePointer method: get");
    }

    @Override
    public long getAddress(long offset) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        // Reads one machine word, so the width follows the platform's pointer size.
        return ptr.readWord(0).rawValue();
    }

    @Override
    public byte getByte(long offset) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        return ptr.readByte(0);
    }

    @Override
    public double getDouble(long offset) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        return ptr.readDouble(0);
    }

    @Override
    public float getFloat(long offset) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        return ptr.readFloat(0);
    }

    @Override
    public int getInt(long offset) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        // Reads 4 bytes in the platform's native byte order at the absolute address.
        return ptr.readInt(0);
    }

    @Override
    public long getInt(Type type, long offset) {
        throw new RuntimeException("Unimplemented SubstratePointer method: getInt");
    }

    @Override
    public long getLong(long offset) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        return ptr.readLong(0);
    }

    @Override
    public long getLongLong(long offset) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        return ptr.readLong(0);
    }

    @Override
    public long getNativeLong(long offset) {
        // Reads a full 64-bit value, the same as getLong and getLongLong.
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        return ptr.readLong(0);
    }

    @Override
    public Pointer getPointer(long offset) {
        // Reads the pointer-sized value stored at the location and wraps it; a stored zero yields
        // null.
        PointerBase ptr = WordFactory.pointer(address() + offset);
        PointerBase ptr2 = ((org.graalvm.word.Pointer) ptr).readWord(0);
        return fromWord(ptr2);
    }

    @Override
    public Pointer getPointer(long offset, long size) {
        // The size only bounds the returned view; a null stored pointer stays null instead of
        // being wrapped.
        Pointer ptr = getPointer(offset);
        return ptr == null ? null : new BoundedMemoryIO(ptr, 0, size);
    }

    @Override
    public short getShort(long offset) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        return ptr.readShort(0);
    }

    @Override
    public String getString(long offset) {
        // Treats the memory as a NUL-terminated C string and converts it with CTypeConversion.
        CCharPointer ptr = WordFactory.pointer(address() + offset);
        return CTypeConversion.toJavaString(ptr);
    }

    @Override
    public String getString(long offset, int maxLength, Charset cs) {
        throw new RuntimeException("Unimplemented SubstratePointer method: getString");
    }

    @Override
    public boolean hasArray() {
        return false;
    }

    @Override
    public int indexOf(long offset, byte value) {
        // Scans from offset with no length limit and returns the distance to the first matching
        // byte, so the byte must occur in readable memory.
        int i = 0;
        while (getByte(i + offset) != value) {
            i++;
        }
        return i;
    }

    @Override
    public int indexOf(long offset, byte value, int maxlen) {
        // Returns the distance from offset to the first match, or -1 if none of the first maxlen
        // bytes matches. For example, bytes 7, 0, 3 with value 0 and maxlen 3 give 1.
        for (int i = 0 ; i < maxlen ; ++i) {
            if (getByte(i + offset) == value) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void put(long offset, byte[] bytes, int i, int length) {
        // Mirror of the byte get: copies length bytes from bytes, starting at index i, to
        // address()+offset while the array is pinned.
        org.graalvm.word.Pointer dst = WordFactory.pointer(address() + offset);
        try (PinnedObject pinned = PinnedObject.create(bytes)) {
            org.graalvm.word.Pointer src = pinned.addressOfArrayElement(i);
            LibC.memmove(dst, src, WordFactory.unsigned(length));
        }
    }

    @Override
    public void put(long offset, short[] shorts, int i, int length) {
        throw new RuntimeException("Unimplemented SubstratePointer method: put");
    }

    @Override
    public void put(long offset, int[] ints, int i, int length) {
        throw new RuntimeException("Unimplemented SubstratePointer method: put");
    }

    @Override
    public void put(long offset, long[] longs, int i, int length) {
        throw new RuntimeException("Unimplemented SubstratePointer method: put");
    }

    @Override
    public void put(long offset, float[] floats, int i, int length) {
        throw new RuntimeException("Unimplemented SubstratePointer method: put");
    }

    @Override
    public void put(long offset, double[] doubles, int i, int length) {
        throw new RuntimeException("Unimplemented SubstratePointer method: put");
    }

    @Override
    public void putAddress(long offset, long value) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        // Stores the address as a full 64-bit value.
        ptr.writeLong(0, value);
    }

    @Override
    public void putAddress(long offset, Address value) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        ptr.writeLong(0, value.address());
    }

    @Override
    public void putByte(long offset, byte value) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        ptr.writeByte(0, value);
    }

    @Override
    public void putDouble(long offset, double value) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        ptr.writeDouble(0, value);
    }

    @Override
    public void putFloat(long offset, float value) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        ptr.writeFloat(0, value);
    }

    @Override
    public void putInt(long offset, int value) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        ptr.writeInt(0, value);
    }

    @Override
    public void putInt(Type type, long offset, long value) {
        throw new RuntimeException("Unimplemented SubstratePointer method: putInt");
    }

    @Override
    public void putLong(long offset, long value) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        ptr.writeLong(0, value);
    }

    @Override
    public void putLongLong(long offset, long value) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        ptr.writeLong(0, value);
    }

    @Override
    public void putNativeLong(long offset, long value) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        ptr.writeLong(0, value);
    }

    @Override
    public void putPointer(long offset, Pointer pointer) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        // A null Pointer is written as address zero, the inverse of fromWord.
        ptr.writeLong(0, pointer == null ? 0L : pointer.address());
    }

    @Override
    public void putShort(long offset, short value) {
        org.graalvm.word.Pointer ptr = WordFactory.pointer(address() + offset);
        ptr.writeShort(0, value);
    }

    @Override
    public void putString(long offset, String string, int maxLength, Charset cs) {
        // The encoded bytes are copied up to maxLength and then followed by a NUL, so len+1 bytes
        // must be writable. For example, "abc" with maxLength 2 writes a, b and a NUL at offset+2.
        ByteBuffer buf = cs.encode(string);
        try (PinnedObject pinned = PinnedObject.create(buf.array())) {
            org.graalvm.word.Pointer dst = WordFactory.pointer(address() + offset);
            org.graalvm.word.Pointer src = pinned.addressOfArrayElement(0);
            int len = Math.min(maxLength, buf.remaining());
            LibC.memcpy(dst, src, WordFactory.unsigned(len));
            putByte(offset + len, (byte) 0);
        }
    }

    @Override
    public void setMemory(long offset, long size, byte value) {
        // Fills size bytes starting at address()+offset with value through libc memset.
        LibC.memset(WordFactory.pointer(address() + offset), WordFactory.signed(value), WordFactory.unsigned(size));
    }

    @Override
    public long size() {
        // Long.MAX_VALUE marks the memory as unbounded, since the pointer carries no length of its
        // own.
        return Long.MAX_VALUE;
    }

    @Override
    public Pointer slice(long offset) {
        // The slice is another unbounded SubstratePointer at the shifted address; only the
        // two-argument form limits the size.
        return new SubstratePointer(getRuntime(), address() + offset);
    }

    @Override
    public Pointer slice(long offset, long size) {
        // Bounds the view to size bytes starting at offset within this pointer.
        return new BoundedMemoryIO(this, offset, size);
    }

    @Override
    public void transferFrom(long offset, Pointer other, long otherOffset, long count) {
        throw new RuntimeException("Unimplemented SubstratePointer method: transferFrom");
    }

    @Override
    public void transferTo(long offset, Pointer other, long otherOffset, long count) {
        throw new RuntimeException("Unimplemented SubstratePointer method: transferTo");
    }
}
