/*
 * Maps each kind of debugging entry that is emitted to its DWARF tag code, which getValue returns.
 */
package com.oracle.dwarf.expr;

/**
 * DWARF tags: the kind of a debugging information entry.
 */
public enum DwarfTag {
    /**
     * The constants are in ascending code order, with gaps, so ordinal() never stands in for the
     * tag code.
     */
    DW_TAG_array_type(0x01),
    DW_TAG_formal_parameter(0x05),
    DW_TAG_lexical_block(0x0b),
    DW_TAG_member(0x0d),
    DW_TAG_pointer_type(0x0f),
    DW_TAG_compile_unit(0x11),
    DW_TAG_structure_type(0x13),
    DW_TAG_typedef(0x16),
    DW_TAG_inlined_subroutine(0x1d),
    DW_TAG_subrange_type(0x21),
    DW_TAG_base_type(0x24),
    DW_TAG_subprogram(0x2e),
    DW_TAG_variable(0x34);

    private final int value;

    DwarfTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
