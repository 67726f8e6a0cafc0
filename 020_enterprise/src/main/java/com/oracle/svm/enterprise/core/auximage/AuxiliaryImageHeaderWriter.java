/*
 * Writes the fixed ELF64 header of an auxiliary image into native memory. The layout is a 64-byte
 * file header, then two 56-byte program header entries, then a note whose name identifies the
 * image, with room after it for the AuxiliaryImageHeader struct as the note descriptor.
 * writeHeader fills the bytes in strict order and checks positions with assertions. The caller
 * must pass a zeroed buffer of at least getTotalHeaderSize bytes and three segment offsets, which
 * are stored in slots of the second program header.
 */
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

final class AuxiliaryImageHeaderWriter {
    private static final byte[] imageIdentBytes = "GraalVM Auxiliary Native Image\0".getBytes(StandardCharsets.US_ASCII);
    private static final short ehSize = 64;
    private static final short phEntrySize = 56;
    private static final int phOffset = 176;
    private static final int shOffset = 176;
    private static final int elfAlignment = 4;
    /**
     * The note header is three ints (name size, descriptor size, type), followed by the name
     * padded to 4 bytes. The ident is 31 bytes, so the size is 12 + 32 = 44.
     */
    private static final int noteSectionSize = 3 * Integer.BYTES + NumUtil.roundUp(imageIdentBytes.length, elfAlignment);
    /**
     * These are byte positions inside the second program header, which starts at 120, of the slots
     * holding the text, rwd and roData offsets. The slots are 128 (p_offset), 152 (p_filesz) and
     * 160 (p_memsz).
     */
    static final int firstSegmentOffset = 128;
    static final int secondSegmentOffset = firstSegmentOffset + 3*Long.BYTES;
    static final int thirdSegmentOffset = secondSegmentOffset + Long.BYTES;
    /**
     * End of the note name, 176 + 44 = 220, which is also what writeHeader returns; it does not
     * include the descriptor.
     */
    static final int totalHeaderSize = shOffset + noteSectionSize;
    /**
     * Note section plus the struct size rounded up to 4; written as the file size of the note
     * program header.
     */
    private static int headerStructSize() {
        return noteSectionSize + NumUtil.roundUp(SizeOf.get(AuxiliaryImageHeader.class), elfAlignment);
    }
    /**
     * Full span to reserve: 220 plus the rounded struct size, which covers the descriptor that
     * follows the returned position.
     */
    static int getTotalHeaderSize() {
        return AuxiliaryImageHeaderWriter.shOffset + AuxiliaryImageHeaderWriter.headerStructSize();
    }

    static int writeHeader(Pointer bufferPtr, long textOffset, long rwdOffset, long roDataOffset) {
        VMError.guarantee(FrameAccess.wordSize() == 8, "supports only ELF64");
        ByteBuffer headerBytes = CTypeConversion.asByteBuffer(bufferPtr, getTotalHeaderSize());
        // Checked only when assertions are enabled. The whole span must be zero, because the
        // descriptor area past the returned position is not written here.
        assert AuxiliaryImageWriter.countNonZeroBytes(headerBytes) == 0 : "expecting all zeros where header will be written";
        headerBytes.put(new byte[]{0x7F, 'E', 'L', 'F', 2, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? (byte) 1 : 2, (byte) 1 , // class, endianness, version
                0, 0, 0, 0, 0, 0, 0, 0, 0 // no os abi in particular
        });
        headerBytes.putShort((short)0); // ET_NONE object file type
        headerBytes.putShort((short)0); // no machine
        headerBytes.putInt(1); // (initial) version = EV_CURRENT = 1
        headerBytes.putLong(0); // no entry point for auxiliary image
        headerBytes.putLong(ehSize); // start of program headers
        headerBytes.putLong(0); // no section headers
        headerBytes.putInt(0); // flags = 0 (no arch specifics)
        headerBytes.putShort(ehSize); // e_ehsize
        headerBytes.putShort(phEntrySize); // e_phentsize
        headerBytes.putShort((short)2); // e_phnum with only 2 program headers
        headerBytes.putShort((short)0); // e_shentsize
        headerBytes.putShort((short)0); // e_shnum
        headerBytes.putShort((short)0); // e_shstrndx

        assert headerBytes.position() == ehSize : headerBytes.position();
        headerBytes.putInt(PT_NOTE_64); // ranges over the note entry
        headerBytes.putInt(0); // access flags
        headerBytes.putLong(shOffset); // offset
        headerBytes.putLong(0); // virtual address
        headerBytes.putLong(0); // physical address = not used (hence 0)
        headerBytes.putLong(headerStructSize()); // file size
        headerBytes.putLong(0); // memory size
        headerBytes.putLong(0); // align

        assert headerBytes.position() == 0x78 : headerBytes.position();
        headerBytes.putInt(PT_LOAD_64);
        headerBytes.putInt(0); // access flags
        assert headerBytes.position() == firstSegmentOffset : headerBytes.position();
        // textOffset fills p_offset. The two zero longs after it are p_vaddr and p_paddr, which is
        // why the next slot is 24 bytes later, at 152.
        headerBytes.putLong(textOffset);
        headerBytes.putLong(0);
        headerBytes.putLong(0);
        assert headerBytes.position() == secondSegmentOffset : headerBytes.position();
        headerBytes.putLong(rwdOffset);
        assert headerBytes.position() == thirdSegmentOffset : headerBytes.position();
        headerBytes.putLong(roDataOffset);
        headerBytes.putLong(0);

        assert headerBytes.position() == 176 : headerBytes.position();

        assert headerBytes.position() == shOffset : headerBytes.position();

        headerBytes.putInt(imageIdentBytes.length);
        // The note's descsz is the unrounded struct size, while headerStructSize uses the rounded
        // size; the note type written next is 0.
        headerBytes.putInt(SizeOf.get(AuxiliaryImageHeader.class));
        headerBytes.putInt(0);

        // name of image ident
        headerBytes.put(imageIdentBytes);

        // alignment
        for (int i = 0; (imageIdentBytes.length + i) % AuxiliaryImageHeaderWriter.elfAlignment != 0; i++) {
            // Pads the 31-byte name with a single zero to reach a 4-byte boundary, ending at 220.
            headerBytes.put((byte)0);
        }
        assert headerBytes.position() == totalHeaderSize : headerBytes.position();

        return headerBytes.position();
    }

    /**
     * Standard ELF program header types: 1 is PT_LOAD and 4 is PT_NOTE.
     */
    static final int PT_LOAD_64 = 1, PT_NOTE_64 = 4;
}
