/*
 * Holds the fields of a DWARF CIE, filled through the nested builder, and encodes them into an
 * output assembler. writeEntry first writes a zero length word, then the header fields and initial
 * instructions, pads to the address size and seeks back to patch the length. computeSize measures
 * the entry by running the same encoding into a scratch assembler. Frame description entries read
 * this CIE's section, address size and segment size when they write themselves.
 */
package com.oracle.dwarf.frame;

import com.oracle.dwarf.section.FrameSection;
import com.oracle.dwarf.section.RelocationContext;
import com.oracle.objectfile.io.AssemblyBuffer;
import com.oracle.objectfile.io.OutputAssembler;

public final class CommonInformationEntry {

    /**
     * Frame description entries use this section's element as the target element of their
     * relocations.
     */
    final FrameSection   section;

    private final long   CIE_ID       = -1;             // always 0xFFFFFFFF
    private final byte   VERSION      = 4;              // CIE version
    private final String          augmentation;
    public final byte             addressSize;
    final byte             segmentSize;
    private final long   codeAlignment;
    private final long   dataAlignment;
    private final long   returnAddressRegister;
    private final byte[]          initialInstructions;


    /**
     * Fields left unset keep Java defaults of zero or null. addressSize must be non-zero, because
     * writeEntry takes a remainder by it.
     */
    public static class CieBuilder {
        private final FrameSection section;

        private byte   addressSize;
        private byte   segmentSize;
        private String augmentation;
        private long   codeAlignment;
        private long   dataAlignment;
        private long   returnAddressRegister;
        private byte[] initialInstructions;

        public CieBuilder(FrameSection section) {
            this.section = section;
        }

        public CieBuilder setAugmentation(String augmentation) {
            this.augmentation = augmentation;
            return this;
        }

        public CieBuilder setAddressSize(byte addressSize) {
            this.addressSize = addressSize;
            return this;
        }

        public CieBuilder setSegmentSize(byte segmentSize) {
            this.segmentSize = segmentSize;
            return this;
        }

        public CieBuilder setCodeAlignment(long codeAlignment) {
            this.codeAlignment = codeAlignment;
            return this;
        }

        public CieBuilder setDataAlignment(long dataAlignment) {
            this.dataAlignment = dataAlignment;
            return this;
        }

        public CieBuilder setReturnRegister(long returnAddressRegister) {
            this.returnAddressRegister = returnAddressRegister;
            return this;
        }

        /**
         * Keeps the byte array from program.getBytes() at this call, rather than the program
         * itself.
         */
        public CieBuilder setInitialInstructions(CallFrameProgram program) {
            this.initialInstructions = program.getBytes();
            return this;
        }

        public CommonInformationEntry build() {
            return new CommonInformationEntry(this);
        }
    }

    private CommonInformationEntry(CieBuilder builder) {
        section = builder.section;
        addressSize = builder.addressSize;
        segmentSize = builder.segmentSize;
        augmentation = builder.augmentation;
        codeAlignment = builder.codeAlignment;
        dataAlignment = builder.dataAlignment;
        returnAddressRegister = builder.returnAddressRegister;
        initialInstructions = builder.initialInstructions;
    }

    public void writeTo(OutputAssembler asm, RelocationContext context) {
        writeEntry(asm);
    }

    private void writeEntry(OutputAssembler asm) {
        // startPos marks the length word, and entryStart marks the first byte that the length
        // counts. The DWARF length excludes its own four bytes.
        int startPos = asm.pos();
        asm.write4Byte(0); // Size to be patched here.
        int entryStart = asm.pos();
        asm.write4Byte((int) CIE_ID);
        asm.writeByte(VERSION);
        asm.writeString(augmentation);
        asm.writeByte(addressSize);
        asm.writeByte(segmentSize);
        // Code alignment and return register are unsigned LEB128. The data alignment factor is
        // signed LEB128 and may be negative.
        asm.writeLEB128(codeAlignment);
        asm.writeSLEB128(dataAlignment);
        asm.writeLEB128(returnAddressRegister);
        asm.writeBlob(initialInstructions);
        // We pad to multiple of sizeof-address.
        int pad = addressSize - asm.pos() % addressSize;
        // Padding is measured from the assembler's absolute position. With addressSize 8 and pos
        // 27, pad is 8 - 3 = 5, ending at 32. At pos 32, pad equals 8 and is dropped to zero, so
        // no full extra word is added.
        asm.writeBlob(new byte[pad == addressSize ? 0 : pad]);

        // Example: with entryStart 4 and pos 32 after padding, size is 28.
        int size = asm.pos() - entryStart;
        // The assertion expects the whole entry, length word included, to span a multiple of 8
        // bytes.
        assert (asm.pos() - startPos) % 8 == 0;
        // Patch size in first word.
        asm.pushSkip(0);
        // pushSkip(0) saves the end position and seek jumps back to the placeholder. pop then
        // returns to the end, so later output follows this entry.
        asm.seek(startPos);
        asm.write4Byte(size);
        asm.pop();
    }

    /* Returns the encoded size of this entry. */
    public int computeSize() {
        // The fresh assembler starts at position 0, so padding is computed as for an entry placed
        // at offset 0.
        OutputAssembler ksr = AssemblyBuffer.createOutputAssembler();
        writeEntry(ksr);
        return ksr.pos();
    }
}
