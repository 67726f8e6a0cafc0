// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.objectfile.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Writes bytes in one byte order at a position that can be moved, and moved back to where it
 * was pushed from; the content ends at the furthest byte written.
 */
public class OutputAssembler {
    private final ByteOrder order;
    private byte[] bytes = new byte[64];
    private int size;
    private int pos;
    private final Deque<Integer> positions = new ArrayDeque<>();

    OutputAssembler(ByteOrder order) {
        this.order = order;
    }

    public int pos() {
        return pos;
    }

    public void seek(int position) {
        pos = position;
    }

    public void skip(int count) {
        pos += count;
    }

    public void pushPos() {
        positions.push(pos);
    }

    public void pushSeek(int position) {
        pushPos();
        seek(position);
    }

    public void pushSkip(int count) {
        pushPos();
        skip(count);
    }

    public void pop() {
        pos = positions.pop();
    }

    public void writeByte(byte value) {
        if (pos >= bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, pos + 1));
        }
        bytes[pos++] = value;
        size = Math.max(size, pos);
    }

    /** Writes the low {@code count} bytes of {@code value}. */
    public void writeTruncatedLong(long value, int count) {
        for (int i = 0; i < count; i++) {
            int shift = 8 * (order == ByteOrder.LITTLE_ENDIAN ? i : count - 1 - i);
            writeByte((byte) (value >>> shift));
        }
    }

    public void write2Byte(short value) {
        writeTruncatedLong(value, 2);
    }

    public void write4Byte(int value) {
        writeTruncatedLong(value, 4);
    }

    public void write8Byte(long value) {
        writeTruncatedLong(value, 8);
    }

    /** Unsigned LEB128. */
    public void writeLEB128(long value) {
        long rest = value;
        do {
            byte b = (byte) (rest & 0x7f);
            rest >>>= 7;
            writeByte(rest != 0 ? (byte) (b | 0x80) : b);
        } while (rest != 0);
    }

    public void writeSLEB128(long value) {
        long rest = value;
        boolean more = true;
        while (more) {
            byte b = (byte) (rest & 0x7f);
            rest >>= 7;
            more = !((rest == 0 && (b & 0x40) == 0) || (rest == -1 && (b & 0x40) != 0));
            writeByte(more ? (byte) (b | 0x80) : b);
        }
    }

    /** The string in UTF-8, then a zero byte. */
    public void writeString(String value) {
        writeBlob(value.getBytes(StandardCharsets.UTF_8));
        writeByte((byte) 0);
    }

    public void writeBlob(byte[] blob) {
        for (byte b : blob) {
            writeByte(b);
        }
    }

    /** The bytes written so far. */
    public ByteBuffer getBuffer() {
        return ByteBuffer.wrap(bytes, 0, size).order(order);
    }

    public byte[] getBlob() {
        return Arrays.copyOf(bytes, size);
    }
}
