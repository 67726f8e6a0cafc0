package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.FrameAccess;
import com.oracle.svm.core.util.VMError;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import jdk.graal.compiler.core.common.NumUtil;
import org.graalvm.nativeimage.c.struct.SizeOf;
import org.graalvm.nativeimage.c.type.CTypeConversion;
import org.graalvm.word.Pointer;

final class ElfHeaderWriter {
    private static final byte[] magicBytes = "GraalVM Auxiliary Native Image\u0000".getBytes(StandardCharsets.US_ASCII);

    private static final short elfHeaderSize = 64;
    private static final short programHeaderEntrySize = 56;

    // ELF header followed by two program header entries
    private static final int payloadOffset = elfHeaderSize + 2 * programHeaderEntrySize;
    private static final int payloadStart = payloadOffset;
    private static final int magicSectionSize = Integer.BYTES * 3 + NumUtil.roundUp(magicBytes.length, 4);
    // positions of the offset, file size and memory size fields of the second program header
    static final int loadSegmentOffset = elfHeaderSize + programHeaderEntrySize + 2 * Integer.BYTES;
    static final int stringTableOffset = loadSegmentOffset + 3 * Long.BYTES;
    static final int symbolTableOffset = stringTableOffset + Long.BYTES;
    static final int payloadEnd = payloadStart + magicSectionSize;

    private static int headerSize() {
        return magicSectionSize + NumUtil.roundUp(SizeOf.get(AuxiliaryImageHeader.class), 4);
    }

    /** Total size of the data written by {@link #writeHeader}, including the header that follows. */
    static int totalSize() {
        return payloadStart + headerSize();
    }

    static int writeHeader(Pointer ptr, long programSize, long stringTableSize, long symbolTableSize) {
        VMError.guarantee(FrameAccess.wordSize() == 8, "supports only ELF64");
        ByteBuffer buffer = CTypeConversion.asByteBuffer(ptr, totalSize());
        assert ObjectReplacerHolder.countNonZeroBytes(buffer) == 0 : "expecting all zeros where header will be written";

        // === ELF header
        buffer.put(new byte[]{(byte) 0x7f, (byte) 'E', (byte) 'L', (byte) 'F'});
        buffer.put((byte) 2); // ELF64
        buffer.put(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? (byte) 1 : (byte) 2);
        buffer.put(new byte[]{(byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0});
        buffer.putShort((short) 0); // type: none
        buffer.putShort((short) 0); // machine: none
        buffer.putInt(1); // version
        // entry
        buffer.putLong(0);
        // program header offset (immediately after this header)
        buffer.putLong(elfHeaderSize);
        // no section header table
        buffer.putLong(0);
        buffer.putInt(0); // flags

        buffer.putShort(elfHeaderSize);
        buffer.putShort(programHeaderEntrySize);
        buffer.putShort((short) 2); // 2 program headers
        buffer.putShort((short) 0); // section header entry size
        buffer.putShort((short) 0); // section header entries
        buffer.putShort((short) 0); // section header string table index

        assert buffer.position() == elfHeaderSize;
        // === ELF program header entry 0: note holding the magic bytes
        buffer.putInt(4); // PT_NOTE
        buffer.putInt(0); // flags

        buffer.putLong(payloadOffset); // offset in the file
        buffer.putLong(0); // virtual address
        buffer.putLong(0); // physical address

        // size in file, size in memory, alignment
        buffer.putLong(headerSize());
        buffer.putLong(0);
        buffer.putLong(0);

        assert buffer.position() == elfHeaderSize + programHeaderEntrySize;
        // === ELF program header entry 1
        buffer.putInt(1); // PT_LOAD
        buffer.putInt(0); // flags

        assert buffer.position() == loadSegmentOffset;
        buffer.putLong(programSize); // offset in the file
        buffer.putLong(0); // virtual address
        buffer.putLong(0); // physical address

        assert buffer.position() == stringTableOffset;
        buffer.putLong(stringTableSize); // size in file
        assert buffer.position() == symbolTableOffset;
        buffer.putLong(symbolTableSize); // size in memory
        buffer.putLong(0); // alignment

        assert buffer.position() == payloadStart;
        // === Magic bytes note
        assert buffer.position() == payloadStart;

        // standard note header structure
        buffer.putInt(magicBytes.length); // note name size
        buffer.putInt(SizeOf.get(AuxiliaryImageHeader.class)); // note value size
        buffer.putInt(0); // note type

        buffer.put(magicBytes);
        for (int i = 0; ((magicBytes.length + i) % 4 != 0); i++) {
            buffer.put((byte) 0);
        }

        assert buffer.position() == payloadEnd;
        return buffer.position();
    }
}
