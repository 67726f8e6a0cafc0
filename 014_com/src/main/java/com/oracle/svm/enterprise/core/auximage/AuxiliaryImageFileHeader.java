package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.shared.util.VMError;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import jdk.graal.compiler.core.common.NumUtil;

import org.graalvm.nativeimage.c.struct.SizeOf;
import org.graalvm.nativeimage.c.type.CTypeConversion;
import org.graalvm.word.Pointer;

/**
 * Encapsulates headers that Native Image adds to the start of auxiliary image files so that they
 * look like valid ELF files.
 *
 * <p>
 * The file starts with an ELF header, followed by two program headers: a note segment that holds
 * the auxiliary image header, identified by its {@linkplain #AUX_HEADER_SEGMENT_NAME segment name},
 * and a load segment that describes the auxiliary image heap's location and size in the file.
 */
final class AuxiliaryImageFileHeader {
    /** Segment name that identifies the auxiliary image header. */
    private static final byte[] AUX_HEADER_SEGMENT_NAME = "GraalVM Auxiliary Native Image\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * Sizes are fixed by the ELF64 format, which is why writeHeader refuses any other word size.
     */
    private static final short ELF_FILE_HEADER_SIZE = 64; // Elf64_Ehdr
    private static final short ELF_PROGRAM_HEADER_SIZE = 56; // Elf64_Phdr

    /** Size of the ELF file header and both program headers. */
    private static final int ELF_HEADERS_SIZE = ELF_FILE_HEADER_SIZE + ELF_PROGRAM_HEADER_SIZE * 2;

    /** The header segment is placed right after the ELF headers. */
    private static final int AUX_HEADER_SEGMENT_OFFSET_IN_FILE = ELF_HEADERS_SIZE;

    /** The auxiliary image header is placed after the header segment's name. */
    private static final int AUX_HEADER_STRUCTURE_OFFSET_IN_SEGMENT = Integer.BYTES * 3 + NumUtil.roundUp(AUX_HEADER_SEGMENT_NAME.length, Integer.BYTES);

    /**
     * 64 + 56 + 8 = 128: the p_offset field of the second (load) program header, after its p_type
     * and p_flags ints.
     */
    static final int AUX_IMAGE_HEAP_OFFSET_IN_FILE_WORD_OFFSET_IN_FILE = ELF_FILE_HEADER_SIZE + ELF_PROGRAM_HEADER_SIZE + 2 * Integer.BYTES; // p_offset
    /**
     * 128 + 3 * 8 = 152: skips p_offset, p_vaddr and p_paddr to reach p_filesz.
     */
    static final int AUX_IMAGE_HEAP_SIZE_IN_FILE_WORD_OFFSET_IN_FILE = AUX_IMAGE_HEAP_OFFSET_IN_FILE_WORD_OFFSET_IN_FILE + 3 * Long.BYTES; // p_filesz
    /**
     * 128 + 4 * 8 = 160: p_memsz follows p_filesz. The loader reads these fields at these offsets,
     * so they must match the order of the puts in writeHeader.
     */
    static final int AUX_IMAGE_HEAP_SIZE_IN_MEMORY_WORD_OFFSET_IN_FILE = AUX_IMAGE_HEAP_OFFSET_IN_FILE_WORD_OFFSET_IN_FILE + 4 * Long.BYTES; // p_memsz

    /** Offset at which the auxiliary image header structure starts within the file. */
    static final int AUX_HEADER_STRUCTURE_OFFSET_IN_FILE = AUX_HEADER_SEGMENT_OFFSET_IN_FILE + AUX_HEADER_STRUCTURE_OFFSET_IN_SEGMENT;

    /**
     * The total size of the auxiliary image header segment.
     *
     * @see #AUX_HEADER_STRUCTURE_OFFSET_IN_SEGMENT
     */
    private static int getAuxHeaderSegmentSize() {
        // Note descriptor padded to 4 bytes, like the name, so the segment size stays a multiple
        // of 4.
        return AUX_HEADER_STRUCTURE_OFFSET_IN_SEGMENT + NumUtil.roundUp(SizeOf.get(AuxiliaryImageHeader.class), Integer.BYTES);
    }

    /**
     * The total size of the ELF headers and the auxiliary image header segment, excluding the
     * auxiliary image's heap.
     *
     * @see #ELF_HEADERS_SIZE
     * @see #getAuxHeaderSegmentSize()
     */
    static int getAllHeadersSize() {
        // 176 bytes of ELF headers plus the note segment. This is also the buffer length
        // writeHeader fills.
        return ELF_HEADERS_SIZE + getAuxHeaderSegmentSize();
    }

    /**
     * Writes a header at the start of an auxiliary image heap file.
     * <p>
     * The header's image heap location and size are both relative to the start of the file.
     *
     * @param buffer the buffer.
     * @param auxImageHeapOffset the start of the auxiliary image's heap within the file.
     * @param imageHeapSizeInFile the size of the auxiliary image heap in the img file.
     * @param imageHeapSizeInMemory the size of the contiguous auxiliary image heap memory region.
     * @return the offset at which the auxiliary image header structure starts.
     */
    static int writeHeader(Pointer buffer, long auxImageHeapOffset, long imageHeapSizeInFile, long imageHeapSizeInMemory) {
        // The layout below uses 8-byte Elf64 fields; a 32-bit target would need Elf32 structures.
        VMError.guarantee(SubstrateTarget.getWordSize() == 8, "supports only ELF64"); // 64-bit only

        // The view covers exactly the header region, so writing past it throws instead of touching
        // the heap that follows.
        ByteBuffer b = CTypeConversion.asByteBuffer(buffer, getAllHeadersSize());

        // Callers must pass a zeroed buffer; the header is written over it with relative puts.
        assert AuxiliaryImagePersistence.getTrailingZerosBegin(b) == 0 : "expecting all zeros where header will be written";

        // Elf64_Ehdr:
        b.put(new byte[]{0x7F, 'E', 'L', 'F', // e_ident.EI_MAG
                        2, // e_ident.EI_CLASS = ELFCLASS64
                        (byte) (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? 1 : 2), // e_ident.EI_DATA = ELFDATA2LSB | ELFDATA2MSB
                        1, // e_ident.EI_VERSION = EV_CURRENT
                        0, 0, 0, 0, 0, 0, 0, 0, 0}); // e_ident.EI_PAD
        // ET_NONE and EM_NONE: the file only needs to parse as ELF and is never executed or
        // linked.
        b.putShort((short) 0); // e_type = ET_NONE
        b.putShort((short) 0); // e_machine = EM_NONE
        b.putInt(1); // e_version = EV_CURRENT
        b.putLong(0); // e_entry
        // Program headers start right after the 64-byte file header.
        b.putLong(ELF_FILE_HEADER_SIZE); // e_phoff
        // No section headers, so e_shoff, e_shentsize, e_shnum and e_shstrndx are all zero.
        b.putLong(0); // e_shoff
        b.putInt(0); // e_flags
        b.putShort(ELF_FILE_HEADER_SIZE); // e_ehsize
        b.putShort(ELF_PROGRAM_HEADER_SIZE); // e_phentsize
        // Must match the two program headers written below and ELF_HEADERS_SIZE.
        b.putShort((short) 2); // e_phnum
        b.putShort((short) 0); // e_shentsize
        b.putShort((short) 0); // e_shnum
        b.putShort((short) 0); // e_shstrndx

        assert b.position() == ELF_FILE_HEADER_SIZE : b.position();

        // Elf64_Phdr:
        b.putInt(4); // p_type = PT_NOTE
        b.putInt(0); // p_flags
        // The note segment starts at 176, directly after the three ELF headers.
        b.putLong(ELF_HEADERS_SIZE); // p_offset
        b.putLong(0); // p_vaddr
        b.putLong(0); // p_paddr
        // p_memsz stays 0 because the note is only read from the file, not mapped.
        b.putLong(getAuxHeaderSegmentSize()); // p_filesz
        b.putLong(0); // p_memsz
        b.putLong(0); // p_align

        assert b.position() == ELF_FILE_HEADER_SIZE + ELF_PROGRAM_HEADER_SIZE : b.position();

        // Elf64_Phdr:
        b.putInt(1); // p_type = PT_LOAD
        b.putInt(0); // p_flags
        // Checks the position the loader reads the heap offset from via
        // AUXILIARY_IMAGE_HEAP_OFFSET_IN_FILE_OFFSET.
        assert b.position() == AUX_IMAGE_HEAP_OFFSET_IN_FILE_WORD_OFFSET_IN_FILE : b.position();
        // Relative to the start of the file, not to any load address.
        b.putLong(auxImageHeapOffset); // p_offset
        b.putLong(0); // p_vaddr
        b.putLong(0); // p_paddr
        assert b.position() == AUX_IMAGE_HEAP_SIZE_IN_FILE_WORD_OFFSET_IN_FILE : b.position();
        // The file size and memory size can differ, for example when the heap needs more
        // zero-filled memory than is stored.
        b.putLong(imageHeapSizeInFile); // p_filesz
        assert b.position() == AUX_IMAGE_HEAP_SIZE_IN_MEMORY_WORD_OFFSET_IN_FILE : b.position();
        b.putLong(imageHeapSizeInMemory); // p_memsz
        b.putLong(0); // p_align

        assert b.position() == ELF_HEADERS_SIZE : b.position();

        // Both checks hold because the note segment starts exactly where the headers end.
        assert b.position() == AUX_HEADER_SEGMENT_OFFSET_IN_FILE : b.position();

        // The name is 31 bytes including its terminating NUL.
        b.putInt(AUX_HEADER_SEGMENT_NAME.length); // n_namesz
        b.putInt(SizeOf.get(AuxiliaryImageHeader.class)); // n_descsz
        b.putInt(0); // n_type
        b.put(AUX_HEADER_SEGMENT_NAME);
        // Pads the name to a 4-byte boundary: 31 bytes get one zero byte, giving 32.
        for (int i = 0; ((AUX_HEADER_SEGMENT_NAME.length + i) % Integer.BYTES) != 0; i++) {
            // pad
            b.put((byte) 0);
        }

        // 176 + 12 + 32 = 220, where the caller writes the header structure.
        assert b.position() == AUX_HEADER_STRUCTURE_OFFSET_IN_FILE : b.position();

        return b.position();
    }
}
