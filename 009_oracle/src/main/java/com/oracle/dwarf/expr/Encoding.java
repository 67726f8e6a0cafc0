/*
 * Maps the base type encodings in use to their DWARF codes.
 */
package com.oracle.dwarf.expr;

/**
 * Encodings of base types (DW_AT_encoding).
 */
public enum Encoding {
    /**
     * Ordinals differ from these codes, so always use getValue.
     */
    DW_ATE_address(0x01),
    DW_ATE_boolean(0x02),
    DW_ATE_float(0x04),
    DW_ATE_signed(0x05),
    DW_ATE_unsigned(0x08);

    private final int value;

    Encoding(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
