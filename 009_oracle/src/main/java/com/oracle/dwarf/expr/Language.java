package com.oracle.dwarf.expr;

/**
 * Source languages of a compilation unit (DW_AT_language).
 */
public enum Language {
    /**
     * The DWARF code by which debuggers recognize Java units.
     */
    DW_LANG_Java(0x0b);

    private final int value;

    Language(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
