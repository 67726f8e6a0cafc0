/*
 * Builds a DW_TAG_variable entry that gives a constant member's value and points back through
 * DW_AT_specification to the MemberEntry that declares it. The constructor fixes a two-attribute
 * abbrev and the referenced member. setConstValue supplies the value, and writeAttribute and
 * attributeValue serve both attributes from these fields.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.section.DebugInfoSection;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute.AttributeBuilder;

/**
 * Variable entry for a constant member: refers to the member's declaration through its
 * specification and gives the member's constant value.
 * 
 * <pre>
 * CONST VAR
 *  - specification(decl)
 *  - const value
 * </pre>
 */
public class ConstantVariable extends DebugEntry {

    public ConstantVariable(DebugInfoSection section, MemberEntry specification) {
        super(DwarfTag.DW_TAG_variable, section);
        withAbbrev(false, () -> {
            return new AttributeBuilder()
                            .add(DwarfAttribute.DW_AT_specification, DwarfForm.DW_FORM_ref4)
                            .add(DwarfAttribute.DW_AT_const_value, DwarfForm.DW_FORM_data8)
                            .getAttributes();
        });
        this.specification.setTarget(specification);
    }

    /**
     * Field initializers run before the constructor body, so this TypeRef already exists when the
     * constructor sets its target.
     */
    private TypeRef<MemberEntry> specification = new TypeRef<>();
    /**
     * Stays 0 unless setConstValue is called before the entry is written.
     */
    private long constValue;

    @Override
    protected void writeAttribute(AbbrevAttribute a, WriteContext c) {
        switch (a.attribute) {
            case DW_AT_specification:
                specification.writeRef(c.out, a, c.refs);
                break;
            case DW_AT_const_value:
                // The abbrev declares this attribute as DW_FORM_data8, so the whole long is handed
                // to the form's writer.
                a.form.write(c.out, constValue);
                break;
            default:
                // Only the two attributes in the constructor's abbrev reach this switch; with
                // assertions disabled, any other attribute writes no bytes.
                assert false : "unsupported attribute type: " + a.attribute;
                break;
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_specification:
                return specification.getTarget();
            case DW_AT_const_value:
                return constValue;
            default:
                return super.attributeValue(attr);
        }
    }

    public void setConstValue(long constValue) {
        this.constValue = constValue;
    }
}
