/*
 * Codes for the DW_AT_inline attribute; only the inlined value is defined.
 */
package com.oracle.dwarf.expr;

/**
 * Values of DW_AT_inline.
 */
public enum DwarfInline {
    DW_INL_inlined(0x01);

    private final int value;

    DwarfInline(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
