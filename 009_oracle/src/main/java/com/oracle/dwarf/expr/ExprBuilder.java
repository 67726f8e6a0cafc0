/*
 * Builds DWARF location-expression bytecode by appending opcodes and operands to the inherited
 * buffer, which is created with the host's native byte order. Each builder method returns this so
 * calls chain, and toByteArray hands back the bytes once the sequence is complete. Small operands
 * use the compact one-byte forms, which are register and literal opcodes for values 0 to 31.
 * Larger ones fall back to the forms that carry a LEB128 operand.
 */
package com.oracle.dwarf.expr;

import com.oracle.dwarf.ExprBuffer;

import java.nio.ByteOrder;

public final class ExprBuilder extends ExprBuffer implements ExprOps {

    private ExprBuilder() {
        super(ByteOrder.nativeOrder());
    }

    public static ExprBuilder create() {
        return new ExprBuilder();
    }

    public ExprBuilder reg(int reg) {
        return regOp(reg);
    }

    public ExprBuilder breg(int reg) {
        // Passes the register to bregOp as the base with a zero signed offset.
        return bregOp(reg, 0);
    }

    public ExprBuilder plusUnsigned(int value) {
        return plusUconst(value);
    }

    /**
     * Leaves the object address with the bits of mask cleared: it pushes the address and the
     * literal, inverts the literal with NOT, then ANDs. Mask must lie in 0..31 or literal throws.
     */
    public ExprBuilder mask(int mask) {
        writeOp(DwarfOp.PUSH_OBJECT_ADDRESS);
        literal(mask);
        writeOp(DwarfOp.NOT);
        writeOp(DwarfOp.AND);
        return this;
    }

    /**
     * The DW_OP_lit0..lit31 opcodes encode 0 to 31 in the opcode byte itself.
     */
    private static boolean isLiteral(long value) {
        return (value >= 0 && value <= 31);
    }

    private void literal(int value) {
        if (!isLiteral(value)) {
            throw new IllegalArgumentException("Value " + value + " does not fit in an ELF literal.");
        }
        // Relies on the literal opcodes being consecutive, so 7 becomes LIT0 plus 7.
        writeByte(DwarfOp.LIT0.getValue() + value);
    }

    public ExprBuilder shr(int count) {
        writeOp(DwarfOp.PUSH_OBJECT_ADDRESS);
        literal(count);
        writeOp(DwarfOp.SHR);
        return this;
    }

    /**
     * When sized is false the object address is pushed first; when it is true the value must
     * already be on the stack. With size > 0 the value is cut to its low 32 bits. The DUP, lit0,
     * EQ test leaves 1 for a zero value, and BRA then jumps to the end so zero stays zero.
     * Otherwise the value is shifted left by size, which must be 0..31, and base register 14 plus
     * a zero offset is added.
     */
    public ExprBuilder extend(boolean sized, int size) {
        if (!sized) {
            writeOp(DwarfOp.PUSH_OBJECT_ADDRESS);
        }
        if (size > 0) {
            writeOp(DwarfOp.CONST8U);
            writeLong((1L << 32) - 1);
            writeOp(DwarfOp.AND);
        }
        writeOp(DwarfOp.DUP);
        literal(0);
        writeOp(DwarfOp.EQ);
        writeOp(DwarfOp.BRA);
        // branch distance depends on whether a shift follows
        if (size > 0) {
            // Skips 5 bytes: the shift literal, SHL, the BREG opcode, its zero offset byte and
            // PLUS.
            writeShort((short) 5);
            literal(size);
            writeOp(DwarfOp.SHL);
        } else {
            // Skips 3 bytes: the BREG opcode, its zero offset byte and PLUS.
            writeShort((short) 3);
        }
        writeByte(DwarfOp.BREG0.getValue() + 14);
        writeByte(0);
        writeOp(DwarfOp.PLUS);
        return this;
    }


    public ExprBuilder derefOffset(int offset) {
        return pushObjectAddress().plusUconst(offset);
    }

    /**
     * Values 0..31 take one literal byte. Anything else, negatives included, becomes CONSTS with a
     * signed LEB128; for example, 100 gives CONSTS then 0xE4 0x00.
     */
    public ExprBuilder constant(long value) {
        if (isLiteral(value)) {
            literal((int) value);
            return this;
        }
        writeOp(DwarfOp.CONSTS);
        writeSLEB128(value);
        return this;
    }

    public ExprBuilder stackValue() {
        writeOp(DwarfOp.STACK_VALUE);
        return this;
    }


    /**
     * The address is written as a fixed 8-byte operand.
     */
    public ExprBuilder addr(long addr) {
        writeOp(DwarfOp.ADDR);
        writeLong(addr);
        return this;
    }

    /**
     * Registers 0..31 use the single-byte REG0+n opcode. Higher ones use REGX with the number as
     * unsigned LEB128; for example, 40 becomes REGX then 0x28. The negative check runs only with
     * assertions enabled.
     */
    public ExprBuilder regOp(int reg) {
        assert reg >= 0;
        if (reg < 32) {
            writeByte(DwarfOp.REG0.getValue() + reg);
        } else {
            writeByte(DwarfOp.REGX.getValue());
            writeULEB128(reg);
        }

        return this;
    }

    /**
     * Same register split as regOp, followed in both cases by the offset as a signed LEB128.
     */
    public ExprBuilder bregOp(int reg, int offset) {
        assert reg >= 0;
        if (reg < 32) {
            writeByte(DwarfOp.BREG0.getValue() + reg);
        } else {
            writeByte(DwarfOp.BREGX.getValue());
            writeULEB128(reg);
        }

        writeSLEB128(offset);
        return this;
    }

    public ExprBuilder plusUconst(int value) {
        writeOp(DwarfOp.PLUS_UCONST);
        writeULEB128(value);
        return this;
    }

    public ExprBuilder pushObjectAddress() {
        writeOp(DwarfOp.PUSH_OBJECT_ADDRESS);
        return this;
    }

    /**
     * The value must fit the one unsigned byte operand; the bound is only checked under
     * assertions.
     */
    public ExprBuilder const1u(int value) {
        assert 0 <= value && value <= 255;
        writeOp(DwarfOp.CONST1U);
        writeByte(value);
        return this;
    }

    public ExprBuilder plus() {
        writeOp(DwarfOp.PLUS);
        return this;
    }

    public ExprBuilder minus() {
        writeOp(DwarfOp.MINUS);
        return this;
    }

    public ExprBuilder deref() {
        writeOp(DwarfOp.DEREF);
        return this;
    }

    public ExprBuilder mul() {
        writeOp(DwarfOp.MUL);
        return this;
    }

    public byte[] toByteArray() {
        return getBytes();
    }

}
