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

/**
 * Writes a minimal ELF64 header with two program headers followed by a note-style magic section;
 * the layout offsets are fixed so readers can locate the patched values directly.
 */
final class ElfHeaderWriter {
    private static final byte[] IMAGE_MAGIC = "GraalVM Auxiliary Native Image\0".getBytes(StandardCharsets.US_ASCII);

    private static final short ELF_HEADER_SIZE = 64;
    private static final short PROGRAM_HEADER_SIZE = 56;
    /**
     * 64 + 2 * 56 = 176: the magic section starts right after the ELF header and both program
     * headers.
     */
    private static final int FIRST_SECTION_OFFSET = ELF_HEADER_SIZE + 2 * PROGRAM_HEADER_SIZE;

    private static final int FIRST_DATA_OFFSET = FIRST_SECTION_OFFSET;
    /**
     * Three int fields (name size, descriptor size, type) plus the magic string padded to a
     * multiple of 4 bytes.
     */
    private static final int MAGIC_SECTION_SIZE = 3 * Integer.BYTES + NumUtil.roundUp(IMAGE_MAGIC.length, Integer.BYTES);

    /**
     * Points at the second program header's offset field: 64 + 56 + 8 = 128.
     */
    static final int ADDRESS_OFFSET = ELF_HEADER_SIZE + PROGRAM_HEADER_SIZE + 2 * Integer.BYTES;
    /**
     * Skips the offset, virtual address and physical address fields, landing on the size-on-file
     * field (152); the second value follows at 160.
     */
    static final int FIRST_VALUE_OFFSET = ADDRESS_OFFSET + 3 * Long.BYTES;
    static final int SECOND_VALUE_OFFSET = FIRST_VALUE_OFFSET + Long.BYTES;
    static final int END_OFFSET = FIRST_DATA_OFFSET + MAGIC_SECTION_SIZE;

    private static int getHeaderStructSize() {
        return MAGIC_SECTION_SIZE + NumUtil.roundUp(SizeOf.get(AuxiliaryImageHeader.class), Integer.BYTES);
    }

    static int getTotalHeaderSize() {
        return FIRST_DATA_OFFSET + getHeaderStructSize();
    }

    static int writeHeader(Pointer output, long address, long firstValue, long secondValue) {
        // The field widths below are those of ELF64, so other word sizes are rejected before
        // anything is written.
        VMError.guarantee(FrameAccess.wordSize() == 8, "supports only ELF64");
        ByteBuffer dest = CTypeConversion.asByteBuffer(output, getTotalHeaderSize());

        // The header is written into memory expected to be zeroed, so fields left unwritten stay
        // zero.
        assert ByteBufferUtil.countNonZeroBytes(dest) == 0 : "expecting all zeros where header will be written";

        dest.put(new byte[]{
                0x7F, 0x45, 0x4C, 0x46, // magic byte and "ELF"
                2, // 64-bit
                ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? (byte) 1 : (byte) 2, // endianness
                1, // file version (always 1)
                0, 0, // no OS ABI or ABI version specifier
                0, 0, 0, 0, 0, 0, 0 // padding to the end of ident
        });

        // Multi-byte fields use the buffer's byte order, which must match the endianness byte
        // written in the ident.
        dest.putShort((short) 0); // type (ET_NONE)
        dest.putShort((short) 0); // machine
        dest.putInt(1); // version
        dest.putLong(0); // no entry
        dest.putLong((long) ELF_HEADER_SIZE); // offset to program headers
        dest.putLong(0); // no section headers
        dest.putInt(0); // flags
        dest.putShort(ELF_HEADER_SIZE);
        dest.putShort(PROGRAM_HEADER_SIZE);
        dest.putShort((short) 2); // number of program headers
        dest.putShort((short) 0); // must be zero, no section headers
        dest.putShort((short) 0); // must be zero, no section headers
        dest.putShort((short) 0); // no section header names
        assert dest.position() == ELF_HEADER_SIZE : dest.position();

        // first program header
        dest.putInt(4); // 4 = PT_NOTE program segment type
        dest.putInt(0); // no flags
        dest.putLong(FIRST_SECTION_OFFSET); // offset to the section in the file
        dest.putLong(0); // virtual address
        dest.putLong(0); // physical address
        dest.putLong(getHeaderStructSize()); // size on file
        dest.putLong(0); // size in memory
        dest.putLong(0); // alignment

        // 64-byte ELF header plus one 56-byte program header.
        assert dest.position() == 120 : dest.position();

        // second program header
        dest.putInt(1); // 1 = PT_LOAD program segment type
        dest.putInt(0); // no flags

        assert dest.position() == ADDRESS_OFFSET : dest.position();

        dest.putLong(address);
        dest.putLong(0);
        dest.putLong(0);

        assert dest.position() == FIRST_VALUE_OFFSET : dest.position();
        dest.putLong(firstValue);

        assert dest.position() == SECOND_VALUE_OFFSET : dest.position();
        dest.putLong(secondValue);
        dest.putLong(0);

        // The second program header ends with its alignment field, bringing the position to 176.
        assert dest.position() == FIRST_SECTION_OFFSET : dest.position();

        assert dest.position() == FIRST_DATA_OFFSET : dest.position();

        dest.putInt(IMAGE_MAGIC.length);
        dest.putInt(SizeOf.get(AuxiliaryImageHeader.class));
        dest.putInt(0); // type
        dest.put(IMAGE_MAGIC);
        // align up to 4 bytes
        for (int i = 0; (IMAGE_MAGIC.length + i) % Integer.BYTES != 0; i++) {
            dest.put((byte) 0);
        }

        assert dest.position() == END_OFFSET : dest.position();
        return dest.position();
    }
}
