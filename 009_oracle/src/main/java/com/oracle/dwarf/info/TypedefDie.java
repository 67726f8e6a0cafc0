/*
 * Models a DWARF typedef entry with a name and an optional referenced type. The constructor picks
 * one of two abbreviation keys depending on whether a type is given. writeAttribute encodes the
 * name as a string-table reference and the type through typeRef.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.DebugInfoSection;

public class TypedefDie extends TypeDie {

    public TypedefDie(DebugInfoSection section, TypeDie type) {
        super(DwarfTag.DW_TAG_typedef, section);
        // A null type selects the layout without DW_AT_type, so the abbreviation lists only the
        // name.
        withAbbrevKey(type != null ? TYPEDEF_WITH_TYPE_NAME : TYPEDEF_WITHOUT_TYPE_NAME, true,
                () -> {
                    AbbrevAttribute.AttributeBuilder builder = new AbbrevAttribute.AttributeBuilder()
                            .add(DwarfAttribute.DW_AT_name, DwarfForm.DW_FORM_strp);
                    if (type != null) builder.add(DwarfAttribute.DW_AT_type, DwarfForm.DW_FORM_ref4);
                    return builder.getAttributes();
                });
        typeRef.setTarget(type);
    }

    private final static String TYPEDEF_WITH_TYPE_NAME = "TYPEDEF_WITH_TYPEREF";
    private final static String TYPEDEF_WITHOUT_TYPE_NAME = "TYPEDEF_WITHOUT_TYPEREF";

    public TypedefDie setName(String name) {
        setEntryName(name);
        return this;
    }

    @Override
    protected void writeAttribute(AbbrevAttribute a, WriteContext context) {

        switch (a.attribute) {
            case DW_AT_type: {
                typeRef.writeRef(context.out, a, context.refs);
                break;
            }

            case DW_AT_name: {
                writeName(context, a, context.strings);
                break;
            }

            default:
                assert false : "unsupported attribute type: " + a.attribute;
                break;
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute a) {
        // No attribute is handled here; every lookup falls through to DebugEntry.
        switch (a) {
        }
        return super.attributeValue(a);
    }
}
