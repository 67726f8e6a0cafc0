/*
 * Builds a DW_TAG_pointer_type entry that names the pointed-to type and the pointer's size. The
 * target lives in the inherited typeRef, set by setTargetType and read back by getTargetType. The
 * size is written as a single data1 byte.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.section.DebugInfoSection;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute.AttributeBuilder;

/** Represents a pointer type. */
public class PointerType extends TypeDie {

    /**
     * Stays 0 unless setByteSize is called, and a single byte matches the data1 form in the
     * abbrev.
     */
    byte byteSize;

    public PointerType(DebugInfoSection section) {
        super(DwarfTag.DW_TAG_pointer_type, section);
        withAbbrev(false, () -> {
            return new AttributeBuilder()
                            .add(DwarfAttribute.DW_AT_type, DwarfForm.DW_FORM_ref4)
                            .add(DwarfAttribute.DW_AT_byte_size, DwarfForm.DW_FORM_data1)
                            .getAttributes();
        });
    }

    public PointerType setByteSize(byte byteSize) {
        this.byteSize = byteSize;
        return this;
    }

    public PointerType setTargetType(TypeDie targetType) {
        typeRef.setTarget(targetType);
        return this;
    }

    public TypeDie getTargetType() {
        return typeRef.getTarget();
    }

    @Override
    protected void writeAttribute(AbbrevAttribute a, WriteContext c) {
        switch (a.attribute) {
            case DW_AT_byte_size:
                a.form.write(c.out, this.byteSize);
                break;
            case DW_AT_type:
                // The reference goes through typeRef's writeRef with the abbrev's 4-byte form.
                typeRef.writeRef(c.out, a, c.refs);
                break;
            default:
                // With assertions disabled, an unlisted attribute writes nothing.
                assert false : "unsupported attribute type: " + a.attribute;
                break;
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_byte_size:
                return byteSize;
            default:
                return super.attributeValue(attr);
        }
    }
}
