/*
 * Assembles a DWARF line-number section: a header with fixed encoding parameters and directory and
 * file tables, followed by a line-number program. Callers register files through fileIndex and
 * append rows through the builder returned by getProgram. The builder keeps the current address
 * and line, so each row is written as a delta. At layout time getOrDecideSize and
 * getOrDecideContent both rebuild the header from the current tables and add the program bytes, so
 * the two agree only if the tables and program are finished before layout. When content is
 * produced, program relocations are shifted onto section offsets.
 */
package com.oracle.dwarf.section;

import com.oracle.dwarf.sections.DwarfSectionName;
import com.oracle.dwarf.ExprBuffer;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.SectionName;
import com.oracle.objectfile.io.AssemblyBuffer;
import com.oracle.objectfile.io.OutputAssembler;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DebugLineSection extends DebugSection {
    /**
     * Set by writeHeader to the byte count from just after the header-length field to the end of
     * the file table; this is not the value finally written at offset 0.
     */
    private long unitLength;
    private int minInstructionLength;
    private int maxOpsPerInstruction;
    private boolean defaultIsStmt;
    /**
     * lineBase and lineRange fix the window of line deltas a single special opcode can encode:
     * with -5 and 14 the window is -5 to 8.
     */
    private byte lineBase;
    private int lineRange;
    private int opcodeBase;
    private int[] standardOpcodeLengths;

    /**
     * Index 0 is the "." added by the constructor, which writeHeader does not emit, so the written
     * entries line up with indices 1 and up. directoryIndex looks up before adding, so entries
     * never repeat.
     */
    private List<String> directories;
    /**
     * File entries in registration order; a file's DWARF index is its list position plus one.
     */
    private List<FileEntry> files;
    private int version;
    private LineProgramBuilder program;
    private RelocationContext relocator;

    public DebugLineSection(com.oracle.objectfile.ObjectFile owner, RelocationContext relocator) {
        super(owner, DwarfSectionName.DEBUG_LINE);
        this.relocator = relocator;
        directories = new ArrayList<>();
        directories.add(".");
        files = new ArrayList<>();
        version = 2;
        minInstructionLength = 1;
        maxOpsPerInstruction = 1;
        defaultIsStmt = true;
        lineBase = -5;
        lineRange = 14;
        opcodeBase = 13;
        // Operand counts for standard opcodes 1 to 12, one entry per opcode below opcodeBase 13.
        // For example copy (1) takes none, while advance_pc (2) and advance_line (3) take one
        // each.
        standardOpcodeLengths = new int[] {0, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 1};
        program = new LineProgramBuilder(owner.getByteOrder());
    }

    private static final class FileEntry {
        String fileName;
        long dirIndex;
        long modTime;
        long fileSize;

        FileEntry(String fileName, long dirIndex, long modTime, long fileSize) {
            this.fileName = fileName;
            this.dirIndex = dirIndex;
            this.modTime = modTime;
            this.fileSize = fileSize;
        }

        @Override
        public String toString() {
            return new StringBuilder("FileEntry ").append(Arrays.asList(fileName, dirIndex, modTime, fileSize)).toString();
        }
    }

    /**
     * Accumulates the line-number program bytes and keeps the address and line of the last emitted
     * row, so emitRow encodes only the change. Addresses must not go down within a sequence;
     * endSequence resets the state for the next one.
     */
    protected final class LineProgramBuilder extends ExprBuffer {
        private final static int OPCODE_COPY = 1;
        private final static int OPCODE_ADVANCE_PC = 2;
        private final static int OPCODE_ADVANCE_LINE = 3;
        private final static int OPCODE_SET_FILE = 4;
        private final static int OPCODE_NEGATE_STMT = 6;
        private final static int OPCODE_SET_PROLOGUE_END = 10;
        private final static int OPCODE_SET_EPILOGUE_BEGIN = 11;

        private final static int EXTENDED_END_SEQUENCE = 1;
        private final static int EXTENDED_SET_ADDRESS = 2;

        private long address = 0;
        private long line = 1;

        private LineProgramBuilder(ByteOrder byteOrder) {
            super(byteOrder);
        }

        public LineProgramBuilder beginSequence(long address) {
            // Extended opcode: a zero escape, then length 9, which counts the sub-opcode byte plus
            // the 8-byte address written below.
            writeByte(0);
            writeByte(9);
            writeByte(EXTENDED_SET_ADDRESS);

            // The relocation is marked before the address is written, so it points at the address
            // bytes. getOrDecideContent later turns it into a section relocation against the text
            // section.
            markRelocation(SectionName.TEXT);
            writeLong(address);
            this.address = address;
            return this;
        }

        /**
         * Writes count into every position the underlying buffer has recorded for patching.
         */
        public void patchAll(int count) {
            for (Integer pos : getPatchPositions()) {
                patch(pos, count);
            }
        }

        public LineProgramBuilder emitRow(long line, long address) {
            long lineDelta = line - this.line;
            assert address >= this.address : "Address advance cannot be negative";
            long addressDelta = address - this.address;

            //Try special opcode
            int special = specialOpcode((int) lineDelta, (int) addressDelta);
            // A special opcode advances both registers and appends a row in one byte. Example:
            // line delta 1 and address delta 4 give (1 + 5) + 14 * 4 + 13 = 75. Address delta 20
            // gives 299, which does not fit a byte and takes the fallback. A line delta outside
            // -5..8 yields -1 and also falls back.
            if (special >= 0 && special <= 255) {
                writeByte(special);
            } else {
                //Special opcode is out of range
                //Use less efficient combo of opcodes
                if (addressDelta != 0) {
                    // The address is advanced before the line, and a zero delta emits nothing for
                    // that register.
                    advanceAddress(addressDelta);
                }
                if (lineDelta != 0) {
                    advanceLine(lineDelta);
                }
                // copy appends the row that a special opcode would have appended in one byte.
                writeByte(OPCODE_COPY);
            }

            // Stored only after encoding, so the next row's deltas are measured from this one.
            this.address = address;
            this.line = line;

            return this;
        }

        private int specialOpcode(int lineDelta, int addressDelta) {
            // Only the line delta is range-checked here; an address delta that is too large shows
            // up as a result above 255 in emitRow.
            if (lineDelta < lineBase || lineDelta > lineBase + lineRange - 1) {
                return -1;
            }
            return (lineDelta - lineBase) + (lineRange * addressDelta) + opcodeBase;
        }

        private LineProgramBuilder advanceAddress(long delta) {
            assert delta >= 0 : "address advance cannot be negative";
            writeByte(OPCODE_ADVANCE_PC);
            writeULEB128(delta);//uleb128
            return this;
        }

        private LineProgramBuilder advanceLine(long delta) {
            writeByte(OPCODE_ADVANCE_LINE);
            writeSLEB128(delta);//sleb128
            return this;
        }

        /**
         * The operand is a file-table index, which fileIndex returns 1-based.
         */
        public LineProgramBuilder setFile(long index) {
            writeByte(OPCODE_SET_FILE);
            writeULEB128(index);
            return this;
        }

        public LineProgramBuilder endSequence() {
            writeByte(0);//escape
            writeByte(1);//extended length
            writeByte(EXTENDED_END_SEQUENCE);
            address = 0;
            line = 1;
            return this;
        }

        public LineProgramBuilder setPrologueEnd() {
            writeByte(OPCODE_SET_PROLOGUE_END);
            return this;
        }

        public LineProgramBuilder setEpilogueBegin() {
            writeByte(OPCODE_SET_EPILOGUE_BEGIN);
            return this;
        }

        public LineProgramBuilder negateStmt() {
            writeByte(OPCODE_NEGATE_STMT);
            return this;
        }
    }

    /**
     * Returns the 1-based file index for the pair, adding the directory and the file on first use.
     * The same name under another directory gets its own entry. The second search finds the new
     * entry at list size, e.g. the third file added returns 3.
     */
    protected int fileIndex(String directory, String fileName) {
        final long dirIndex = directoryIndex(directory);
        final int fileIndex = findFileIndex(dirIndex, fileName);
        if (fileIndex != -1) {
            return fileIndex;
        }

        files.add(new FileEntry(fileName, dirIndex, 0, 0));

        return findFileIndex(dirIndex, fileName);
    }

    /**
     * Returns the directory's position in the table, appending it when absent; "." resolves to 0.
     */
    private int directoryIndex(String directory) {
        int index = directories.indexOf(directory);
        if (index != -1) {
            return index;
        }
        directories.add(directory);
        return directories.indexOf(directory);
    }

    private int findFileIndex(long dirIndex, String fileName) {
        int idx = 0;
        for (FileEntry entry : files) {
            if (entry.dirIndex == dirIndex &&
                    entry.fileName.equals(fileName)) {
                return idx + 1;
            }
            idx++;
        }
        return -1;
    }

    private void writeHeader(OutputAssembler out) {
        // Unit-length placeholder, overwritten by getOrDecideContent once the program has been
        // appended.
        out.write4Byte(0);//Placeholder
        out.write2Byte((short) version);
        int lengthPos = out.pos();
        // Header-length placeholder, filled in at the end of this method.
        out.write4Byte(0);//Placeholder
        out.writeByte((byte) minInstructionLength);
        out.writeByte((byte) (defaultIsStmt ? 1 : 0));
        // The constructor sets version 2, so this byte is left out unless version is changed.
        if (version == 4) {
            out.writeByte((byte) maxOpsPerInstruction);
        }
        out.writeByte(lineBase);
        out.writeByte((byte) lineRange);
        out.writeByte((byte) opcodeBase);

        for (int opLength : standardOpcodeLengths) {
            out.writeLEB128(opLength);
        }

        for (String directory : directories) {
            if (!directory.equals(".")) {
                out.writeString(directory);
            }
        }
        out.writeByte((byte) 0);//End of dir table

        // Modification time and size are written as stored; fileIndex stores 0 for both.
        for (FileEntry entry : files) {
            out.writeString(entry.fileName);
            out.writeLEB128(entry.dirIndex);
            out.writeLEB128(entry.modTime);
            out.writeLEB128(entry.fileSize);
        }
        out.writeByte((byte) 0);//End of file table
        //program follows

        unitLength = out.pos() - lengthPos - 4;
        // The length runs from the end of the 4-byte header-length field to the end of the file
        // table, where the program begins. The field is filled in place and the write position is
        // then restored.
        out.pushSeek(lengthPos);
        out.write4Byte((int) unitLength);
        out.pop();
    }

    @Override
    public Set<BuildDependency> getDependencies(Map<ObjectFile.Element, LayoutDecisionMap> decisions) {
        return minimalDependencies(decisions, relocator);
    }

    @Override
    public int getMemSize(Map<ObjectFile.Element, LayoutDecisionMap> decisions) {
        // Delegates with no existing size, so the in-memory size equals the rendered size.
        return getOrDecideSize(decisions, -1);
    }

    @Override
    public byte[] getOrDecideContent(Map<ObjectFile.Element, LayoutDecisionMap> decisions, byte[] existing) {
        // Content is rendered from scratch on each call; existing is not used.
        OutputAssembler out = AssemblyBuffer.createOutputAssembler(getOwner().getByteOrder());
        writeHeader(out);

        int programStart = out.pos();
        program.writeTo(out);
        // Relocation offsets are relative to the program buffer, so programStart is added to turn
        // them into section offsets. Each relocation covers one word of the owner's word size.
        for (Map.Entry<Integer, SectionName> e : program.getRelocations().entrySet()) {
            relocator.addRelocation(out.getBuffer(), getElement(), programStart + e.getKey(), getOwner().getWordSizeInBytes(), e.getValue(), true);
        }

        // Here lengthPos is the end of the section. The unit length excludes its own 4 bytes, so a
        // 120-byte section records 116.
        int lengthPos = out.pos();
        out.pushSeek(0);
        out.write4Byte(lengthPos - 4);
        out.pop();
        setContent(out.getBlob());

        return getContent();
    }

    @Override
    public int getOrDecideSize(Map<ObjectFile.Element, LayoutDecisionMap> decisions, int existing) {
        // Renders the header into a scratch buffer only to measure it, so its byte order has no
        // effect on the count. The result matches getOrDecideContent only while the tables and
        // program stay unchanged between the two calls.
        OutputAssembler out = AssemblyBuffer.createOutputAssembler();
        writeHeader(out);
        return out.pos() + program.getBytes().length;
    }

    protected final LineProgramBuilder getProgram() {
        return program;
    }
}
