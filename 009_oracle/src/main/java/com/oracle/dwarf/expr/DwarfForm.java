package com.oracle.dwarf.expr;

import com.oracle.objectfile.io.OutputAssembler;

/**
 * DWARF attribute forms: how an attribute value is encoded. Addresses take 8 bytes, as the units
 * written here declare.
 */
public enum DwarfForm {
    DW_FORM_addr(0x01),
    DW_FORM_data4(0x06),
    DW_FORM_data8(0x07),
    DW_FORM_string(0x08),
    DW_FORM_block1(0x0a),
    DW_FORM_data1(0x0b),
    DW_FORM_flag(0x0c),
    DW_FORM_strp(0x0e),
    DW_FORM_ref4(0x13),
    DW_FORM_flag_present(0x19);

    private final int value;

    DwarfForm(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static long number(Object value) {
        // Booleans become 1 or 0, so the flag forms accept them.
        if (value instanceof Boolean b) {
            return b ? 1 : 0;
        }
        // Any other value must be a Number; other types throw ClassCastException.
        return ((Number) value).longValue();
    }

    /**
     * Writes {@code value} in this form: a number or boolean for the fixed-size forms, a string
     * for DW_FORM_string, a byte array for DW_FORM_block1. Returns the number of bytes written.
     */
    public int write(OutputAssembler out, Object value) {
        int start = out.pos();
        switch (this) {
            // Addresses always take 8 bytes here.
            case DW_FORM_addr, DW_FORM_data8 -> out.write8Byte(number(value));
            // Narrowed to the low four bytes; higher bits are dropped.
            case DW_FORM_data4, DW_FORM_strp, DW_FORM_ref4 -> out.write4Byte((int) number(value));
            case DW_FORM_data1, DW_FORM_flag -> out.writeByte((byte) number(value));
            case DW_FORM_string -> out.writeString((String) value);
            case DW_FORM_block1 -> {
                byte[] block = (byte[]) value;
                // The length is a single byte, so the block must hold at most 255 bytes.
                out.writeByte((byte) block.length);
                out.writeBlob(block);
            }
            // Carries no bytes: having the attribute is its value, so 0 is returned.
            case DW_FORM_flag_present -> {
            }
        }
        // Measured from the position: 8 for addr, and 1 + n for a block of n bytes.
        return out.pos() - start;
    }
}
