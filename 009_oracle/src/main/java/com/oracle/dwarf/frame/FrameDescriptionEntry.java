/*
 * Encodes one DWARF FDE, which pairs a code address range and its call frame instructions with a
 * CIE. writeTo writes the length placeholder, the CIE pointer, the initial location, the range and
 * the instructions. It records a TEXT relocation on the initial location, pads to the CIE address
 * size and patches the length. computeSize reuses writeTo with a throwaway relocation recorder.
 */
package com.oracle.dwarf.frame;

import com.oracle.dwarf.RelocationRecorder;
import com.oracle.dwarf.section.RelocationContext;
import com.oracle.objectfile.SectionName;
import com.oracle.objectfile.io.AssemblyBuffer;
import com.oracle.objectfile.io.OutputAssembler;

public class FrameDescriptionEntry {

    /**
     * Set by writeTo to the number of bytes after the length word.
     */
    int                  length;
    long                 offset;

    long                 segment;

    long                 address;

    long                 addressRange;
    CallFrameProgram     instructions; // Instructions to be applied to the initial parser state

    /**
     * Set by writeTo to the zero bytes appended for alignment.
     */
    byte[]               padding;
    // arbitrary number of NOP

    CommonInformationEntry cie;


    public FrameDescriptionEntry(CommonInformationEntry cie) {
        this.cie = cie;
    }

    public FrameDescriptionEntry setSegmentAndAddress(long segment, long address) {
        this.segment = segment;
        this.address = address;
        return this;

    }

    public FrameDescriptionEntry setAddressRange(long addressRange) {
        this.addressRange = addressRange;
        return this;
    }

    public FrameDescriptionEntry setInstructions(CallFrameProgram instructions) {
        this.instructions = instructions;
        return this;
    }

    /**
     * Moves only the start address; addressRange is unchanged, so the end moves by the same delta.
     */
    public void advanceAddress(int delta) {
        address += delta;
    }


    public void writeTo(OutputAssembler asm, RelocationContext context, int section_start_pos) {
        int start = asm.pos(); // patch length
        asm.write4Byte(0); // length
        int continueStart = asm.pos();
        // The CIE pointer field is written as zero.
        asm.write4Byte(0); // CIE pointer
        // A non-zero CIE segment size writes the segment and then throws
        // UnsupportedOperationException.
        if (cie.segmentSize != 0) {
            asm.write8Byte(segment); // segment
            throw new UnsupportedOperationException("segmented locations: not supported");
        }
        // Offset of initial_location from the entry start. With no segment it is 8: the 4-byte
        // length plus the 4-byte CIE pointer.
        int reloc_off = asm.pos() - start;

        // Address and range are each written as 8 bytes, independent of the CIE address size.
        int size = 8;
        asm.writeTruncatedLong(address, size); // initial_location
        asm.write8Byte(addressRange); // address_range

        // setInstructions must have been called before this. Afterwards the writer steps back to
        // initial_location and records an 8-byte TEXT relocation there. Its offset is reloc_off
        // plus section_start_pos. pop then returns to the end.
        asm.writeBlob(instructions.getBytes()); // instructions
        // Seek back to the initial_location field.
        asm.pushSkip(-(asm.pos() - (reloc_off + start)));

        // Record section-specific location where we need relocation.
        context.addRelocation(asm.getBuffer(), cie.section.getElement(), reloc_off + section_start_pos, size,
                SectionName.TEXT, true);

        // Restore location.
        asm.pop();

        // pad to multiple of sizeof-address
        int pad = cie.addressSize - asm.pos() % cie.addressSize;
        // Example: with start 0 and 5 instruction bytes, pos is 8+8+8+5 = 29. With address size 8,
        // pad is 3 and the entry ends at 32.
        padding = new byte[pad == cie.addressSize ? 0 : pad];
        asm.writeBlob(padding);

        // In that example, length is 32 - 4 = 28.
        length = asm.pos() - continueStart;
        assert (asm.pos() - start) % 8 == 0;
        // Patch length in first word.
        asm.pushSkip(0);
        asm.seek(start);
        asm.write4Byte(length);
        asm.pop();
    }

    /* Returns the encoded size of this entry. */
    public int computeSize() {
        OutputAssembler ksr = AssemblyBuffer.createOutputAssembler();
        // A new RelocationRecorder and a section start of 0 keep the relocation recorded during
        // sizing out of the real context.
        this.writeTo(ksr, new RelocationRecorder(), 0);
        return ksr.pos();
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FDE");
        sb.append(
                String.format("\n  addresses %#x-%#x (length %#x)\n  ", address, address + addressRange,
                        addressRange));
        // Indents every line of the instruction listing beneath the address header.
        sb.append(instructions.toString().replaceAll("\\n", "\n    "));
        return sb.toString();
    }

}
