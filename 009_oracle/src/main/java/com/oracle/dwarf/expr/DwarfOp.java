package com.oracle.dwarf.expr;

/**
 * Operations of DWARF location expressions; LIT0, REG0 and BREG0 begin ranges of 32 opcodes.
 */
public enum DwarfOp {
    ADDR(0x03),
    DEREF(0x06),
    CONST1U(0x08),
    CONST8U(0x0e),
    CONSTS(0x11),
    DUP(0x12),
    AND(0x1a),
    MINUS(0x1c),
    MUL(0x1e),
    NOT(0x20),
    PLUS(0x22),
    PLUS_UCONST(0x23),
    SHL(0x24),
    SHR(0x25),
    BRA(0x28),
    EQ(0x29),
    /**
     * LIT0 + n pushes n for n from 0 to 31, and REG0 + r and BREG0 + r name register r; LIT0 + 5
     * is 0x35.
     */
    LIT0(0x30),
    REG0(0x50),
    BREG0(0x70),
    REGX(0x90),
    BREGX(0x92),
    PUSH_OBJECT_ADDRESS(0x97),
    STACK_VALUE(0x9f);

    private final int value;

    DwarfOp(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
