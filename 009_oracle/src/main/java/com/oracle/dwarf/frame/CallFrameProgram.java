/*
 * Builds a DWARF call frame instruction stream in the inherited buffer. Each method appends one
 * opcode and its operands, then returns this, so chained calls emit instructions in call order.
 * Advance and restore use the compact high-two-bit opcode when the operand fits in six bits.
 */
package com.oracle.dwarf.frame;

import com.oracle.dwarf.ExprBuffer;
import com.oracle.dwarf.expr.ExprBuilder;

import java.nio.ByteOrder;

public class CallFrameProgram extends ExprBuffer {

    /**
     * The byte order set here applies to fixed-width operands, such as the two-byte and four-byte
     * advance deltas.
     */
    public CallFrameProgram(ByteOrder byteOrder) {
        super(byteOrder);
    }

    // DWARF call frame instruction opcodes
    public static final int NOP = 0;
    public static final int ADVANCE_LOC1 = 2;
    public static final int ADVANCE_LOC2 = 3;
    public static final int ADVANCE_LOC4 = 4;
    public static final int RESTORE_EXTENDED = 6;
    public static final int UNDEFINED = 7;
    public static final int SAME_VALUE = 8;
    public static final int DEF_CFA = 12;
    public static final int DEF_CFA_REGISTER = 13;
    public static final int DEF_CFA_OFFSET = 14;
    public static final int DEF_CFA_EXPRESSION = 15;
    public static final int OFFSET_EXTENDED_SF = 17;

    // DWARF high-2-bit opcodes
    public static final int ADVANCE_LOC = 64; // advance location by a (6-bit) delta
    public static final int OFFSET = 128; // (6-bit) register, factored offset follows
    public static final int RESTORE = 192; // restore (6-bit) register


    public CallFrameProgram nop() {
        writeByte(NOP);
        return this;
    }

    /**
     * Picks the smallest encoding for the delta. For example, 10 becomes the single byte 64|10 =
     * 74, and 200 becomes ADVANCE_LOC1 followed by 200. A delta of 1000 becomes ADVANCE_LOC2 with
     * a two-byte value, and 65536 or more uses ADVANCE_LOC4 with four bytes.
     */
    public CallFrameProgram advanceLocation(int delta) {
        if (delta < 64) {
            writeByte(ADVANCE_LOC | delta);
        } else if (delta < 256) {
            writeByte(ADVANCE_LOC1);
            writeByte(delta);
        } else if (delta < 65536) {
            writeByte(ADVANCE_LOC2);
            writeShort((short) delta);
        } else {
            writeByte(ADVANCE_LOC4);
            writeInt(delta);
        }
        return this;
    }

    /**
     * The offset is signed LEB128, so negative factored offsets encode directly. Per DWARF, it is
     * scaled by the CIE data alignment factor.
     */
    public CallFrameProgram offsetExtendedSf(int register, int factoredOffset) {
        writeByte(OFFSET_EXTENDED_SF);
        writeULEB128(register);
        writeSLEB128(factoredOffset);
        return this;
    }

    public CallFrameProgram undefined(int register) {
        writeByte(UNDEFINED);
        writeULEB128(register);
        return this;
    }

    public CallFrameProgram sameValue(int register) {
        writeByte(SAME_VALUE);
        writeULEB128(register);
        return this;
    }

    /**
     * Both operands are written as unsigned LEB128.
     */
    public CallFrameProgram defCfa(int register, int offset) {
        writeByte(DEF_CFA);
        writeULEB128(register);
        writeULEB128(offset);
        return this;
    }

    public CallFrameProgram defCfaOffset(int offset) {
        writeByte(DEF_CFA_OFFSET);
        writeULEB128(offset);
        return this;
    }

    public CallFrameProgram defCfaExpression(ExprBuilder location) {
        writeByte(DEF_CFA_EXPRESSION);
        writeBlock(location);
        return this;

    }

    /**
     * Registers 0 to 63 fit in the opcode's low six bits, so register 5 yields the single byte
     * 192|5 = 197. Register 70 instead yields RESTORE_EXTENDED followed by ULEB128 70.
     */
    public CallFrameProgram restore(int register) {
        if (register < 64) {
            writeByte(RESTORE | register);
        } else {
            writeByte(RESTORE_EXTENDED);
            writeULEB128(register);
        }
        return this;
    }
}
