package com.oracle.dwarf;

import com.oracle.dwarf.expr.DwarfOp;
import com.oracle.objectfile.SectionName;
import com.oracle.objectfile.io.OutputAssembler;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Growing buffer of DWARF bytes in one byte order, the base of location expressions, call frame
 * programs and line programs. It also keeps the positions that need a relocation or a later patch.
 */
public class ExprBuffer {
    private final ByteOrder byteOrder;
    /**
     * Starts at 16 bytes and doubles whenever it is full: 16, 32, 64, and so on.
     */
    private byte[] bytes = new byte[16];
    private int size;
    /**
     * The keys are byte offsets, in the order they were marked; marking the same offset again
     * replaces its target.
     */
    private final Map<Integer, SectionName> relocations = new LinkedHashMap<>();
    private final List<Integer> patchPositions = new ArrayList<>();

    protected ExprBuffer(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    public void writeByte(int value) {
        if (size == bytes.length) {
            bytes = Arrays.copyOf(bytes, size * 2);
        }
        bytes[size++] = (byte) value;
    }

    private void writeFixed(long value, int count) {
        for (int i = 0; i < count; i++) {
            // Little-endian writes the low byte first: writeInt(0x01020304) gives 04 03 02 01, and
            // big-endian gives 01 02 03 04.
            int shift = 8 * (byteOrder == ByteOrder.LITTLE_ENDIAN ? i : count - 1 - i);
            writeByte((int) (value >>> shift));
        }
    }

    public void writeShort(short value) {
        // The short is sign-extended to long, but only its low two bytes are written.
        writeFixed(value, 2);
    }

    public void writeInt(int value) {
        writeFixed(value, 4);
    }

    public void writeLong(long value) {
        writeFixed(value, 8);
    }

    public void writeULEB128(long value) {
        long rest = value;
        do {
            // Seven bits per byte, with the high bit set on every byte but the last; 300 is
            // written as AC 02.
            int b = (int) (rest & 0x7f);
            // The unsigned shift treats negative values as 64-bit unsigned, so -1 takes ten bytes.
            rest >>>= 7;
            writeByte(rest != 0 ? b | 0x80 : b);
        } while (rest != 0);
    }

    public void writeSLEB128(long value) {
        long rest = value;
        boolean more = true;
        while (more) {
            int b = (int) (rest & 0x7f);
            // The arithmetic shift keeps the sign, so a negative rest ends at -1, never 0.
            rest >>= 7;
            // Stops once the rest is all sign bits and bit 6 of this byte matches them; -2 is 7E,
            // and 64 needs C0 00.
            more = !((rest == 0 && (b & 0x40) == 0) || (rest == -1 && (b & 0x40) != 0));
            writeByte(more ? b | 0x80 : b);
        }
    }

    protected void writeOp(DwarfOp op) {
        writeByte(op.getValue());
    }

    /** Writes the other buffer as a block: its length as ULEB128, then its bytes. */
    public void writeBlock(ExprBuffer block) {
        // Only the bytes are copied; the block's relocations and patch positions are not carried
        // over.
        byte[] content = block.getBytes();
        writeULEB128(content.length);
        for (byte b : content) {
            writeByte(b);
        }
    }

    /** Marks the current position as holding an address that is relative to {@code target}. */
    public void markRelocation(SectionName target) {
        // Marks the offset before the value is written there.
        relocations.put(size, target);
    }

    public Map<Integer, SectionName> getRelocations() {
        return relocations;
    }

    public List<Integer> getPatchPositions() {
        return patchPositions;
    }

    /** Overwrites the four bytes at {@code position} with {@code value}. */
    public void patch(Integer position, int value) {
        int end = size;
        // Reuses writeInt by moving the write position back, so the byte order still applies;
        // position must be at least four bytes before the end.
        size = position;
        writeInt(value);
        size = end;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public byte[] getBytes() {
        // A trimmed copy, so later writes do not change it.
        return Arrays.copyOf(bytes, size);
    }

    public void writeTo(OutputAssembler out) {
        out.writeBlob(getBytes());
    }
}
