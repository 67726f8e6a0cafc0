/*
 * Describes a primitive type with a one-byte size, an encoding and a name placed in the string
 * table. All instances share one childless abbreviation keyed by the class, and writeAttribute
 * emits the three values in that abbreviation's order.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.expr.Encoding;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.DebugInfoSection;

public class BaseTypeDie extends TypeDie {

    /**
     * A Java byte written as data1, so sizes above 127 can't be stored here.
     */
    byte byteSize;
    Encoding encoding;

    public BaseTypeDie(DebugInfoSection section) {
        super(DwarfTag.DW_TAG_base_type, section);
        this.withAbbrev(false, () -> new AbbrevAttribute.AttributeBuilder().add(DwarfAttribute.DW_AT_byte_size, DwarfForm.DW_FORM_data1)
                .add(DwarfAttribute.DW_AT_encoding, DwarfForm.DW_FORM_data1)
                .add(DwarfAttribute.DW_AT_name, DwarfForm.DW_FORM_strp).getAttributes());
    }

    public BaseTypeDie setByteSize(byte byteSize) {
        this.byteSize = byteSize;
        return this;
    }

    public BaseTypeDie setEncoding(Encoding encoding) {
        this.encoding = encoding;
        return this;
    }

    public BaseTypeDie withName(String name) {
        this.setEntryName(name);
        return this;
    }

    @Override
    protected void writeAttribute(AbbrevAttribute attr, WriteContext ctx) {
        switch (attr.attribute) {
            case DW_AT_byte_size: {
                attr.form.write(ctx.out, byteSize);
                break;
            }
            case DW_AT_encoding: {
                // The encoding must be set before writing, since its code is read here.
                attr.form.write(ctx.out, encoding.getValue());
                break;
            }
            case DW_AT_name: {
                // The name goes in as a string-table index, with a relocation when the owner
                // records debug relocations.
                writeName(ctx, attr, ctx.strings);
                break;
            }
            default:
                assert (false) : "unsupported attribute type: " + attr.attribute;
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_byte_size: {
                return byteSize;
            }
            case DW_AT_encoding: {
                return encoding;
            }
            default:
                return super.attributeValue(attr);
        }
    }

}
