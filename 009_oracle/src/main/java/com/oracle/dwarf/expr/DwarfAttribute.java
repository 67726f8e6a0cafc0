/*
 * Maps each DWARF attribute that the debug info writer uses to its numeric code, which getValue
 * returns.
 */
package com.oracle.dwarf.expr;

/**
 * DWARF attribute names.
 */
public enum DwarfAttribute {
    /**
     * The constants are in ascending code order, but the codes have gaps, so ordinal() is not the
     * attribute code; always write getValue().
     */
    DW_AT_sibling(0x01),
    DW_AT_location(0x02),
    DW_AT_name(0x03),
    DW_AT_byte_size(0x0b),
    DW_AT_stmt_list(0x10),
    DW_AT_low_pc(0x11),
    DW_AT_high_pc(0x12),
    DW_AT_language(0x13),
    DW_AT_comp_dir(0x1b),
    DW_AT_const_value(0x1c),
    DW_AT_inline(0x20),
    DW_AT_lower_bound(0x22),
    DW_AT_producer(0x25),
    DW_AT_prototyped(0x27),
    DW_AT_upper_bound(0x2f),
    DW_AT_abstract_origin(0x31),
    DW_AT_artificial(0x34),
    DW_AT_data_member_location(0x38),
    DW_AT_decl_file(0x3a),
    DW_AT_decl_line(0x3b),
    DW_AT_declaration(0x3c),
    DW_AT_encoding(0x3e),
    DW_AT_external(0x3f),
    DW_AT_frame_base(0x40),
    DW_AT_specification(0x47),
    DW_AT_type(0x49),
    DW_AT_data_location(0x50),
    DW_AT_ranges(0x55),
    DW_AT_trampoline(0x56),
    DW_AT_call_file(0x58),
    DW_AT_call_line(0x59),
    DW_AT_linkage_name(0x6e);

    /**
     * The fixed code written to the file for this attribute; it is set once per constant and never
     * changes.
     */
    private final int value;

    DwarfAttribute(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
