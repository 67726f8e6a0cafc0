/*
 * Builds a DW_TAG_member entry for a structure member with a name and a type reference. Passing a
 * data member location expression selects a layout that carries it as a block1 attribute. Passing
 * null selects a declaration-only layout marked with DW_AT_declaration. setType supplies the type
 * that writeAttribute emits through typeRef.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.expr.ExprBuilder;
import com.oracle.dwarf.section.DebugInfoSection;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute.AttributeBuilder;

/** Represents a member entry in a structure. */
public class MemberEntry extends DebugEntry {

    /** Standard abbrev code key for class members with a data location expression. */
    private static final String KEY_WITH_OFFSET = "MEMBER_WITH_OFFSET";
    /** Standard abbrev code key for class members w/o a data location expression. */
    private static final String KEY_WITHOUT_OFFSET = "MEMBER_WITHOUT_OFFSET";

    private ExprBuilder offset;

    public MemberEntry(DebugInfoSection section) {
        this(section, null);
    }

    public MemberEntry(DebugInfoSection section, ExprBuilder offset) {
        super(DwarfTag.DW_TAG_member, section);
        // The key follows whether offset is null, so each key always maps to the same attribute
        // list.
        withAbbrevKey(offset != null ? KEY_WITH_OFFSET : KEY_WITHOUT_OFFSET, false, () -> {
            AttributeBuilder ab = new AttributeBuilder();
            ab.add(DwarfAttribute.DW_AT_name, DwarfForm.DW_FORM_strp).add(DwarfAttribute.DW_AT_type, DwarfForm.DW_FORM_ref4);
            if (offset != null) {
                ab.add(DwarfAttribute.DW_AT_data_member_location, DwarfForm.DW_FORM_block1);
            } else {
                ab.add(DwarfAttribute.DW_AT_declaration, DwarfForm.DW_FORM_flag_present);
            }
            return ab.getAttributes();
        });
        // Stored after the abbrev is chosen; writeAttribute reads it only in the
        // DW_AT_data_member_location case, which the null-offset layout never lists.
        this.offset = offset;
    }

    public MemberEntry withName(String name) {
        setEntryName(name);
        return this;
    }

    /**
     * The target is written as a 4-byte reference through typeRef, since both layouts declare
     * DW_AT_type as DW_FORM_ref4.
     */
    public MemberEntry setType(TypeDie type) {
        typeRef.setTarget(type);
        return this;
    }

    @Override
    protected void writeAttribute(AbbrevAttribute a, WriteContext c) {
        switch (a.attribute) {
            case DW_AT_name:
                writeName(c, a, c.strings);
                break;
            case DW_AT_type:
                typeRef.writeRef(c.out, a, c.refs);
                break;
            case DW_AT_data_member_location:
                a.form.write(c.out, offset.toByteArray());
                break;
            case DW_AT_declaration:
                // DW_FORM_flag_present carries no bytes: the attribute's presence in the abbrev is
                // its whole value.
                break;
            default:
                assert false : "unsupported attribute type: " + a.attribute;
                break;
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_data_member_location:
                return offset;
            case DW_AT_declaration:
                // Reports true whichever layout was chosen.
                return true;
            default:
                return super.attributeValue(attr);
        }
    }
}
