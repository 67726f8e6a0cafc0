/*
 * Describes a function parameter with a name, a referenced type and a location given as address
 * ranges, each paired with an expression. Ranges come in through setLocationExpr or addRange and
 * go to the inherited appendLocation. When the owning unit is serialized, writeLocation emits
 * them. All parameters share one childless abbreviation keyed by the class.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.expr.ExprBuilder;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.DebugInfoSection;

public class FormalParameterDie extends LocatedEntry {

    public FormalParameterDie(DebugInfoSection section) {
        super(DwarfTag.DW_TAG_formal_parameter, section);
        // DW_AT_location uses data4, so the value written is a four-byte field rather than an
        // inline expression block.
        this.withAbbrev(false, () -> new AbbrevAttribute.AttributeBuilder().add(DwarfAttribute.DW_AT_name, DwarfForm.DW_FORM_strp)
                .add(DwarfAttribute.DW_AT_type, DwarfForm.DW_FORM_ref4)
                .add(DwarfAttribute.DW_AT_location, DwarfForm.DW_FORM_data4).getAttributes());
        this.readLocationForm();
    }

    public FormalParameterDie withName(String name) {
        this.setEntryName(name);
        return this;
    }

    public FormalParameterDie setType(TypeDie type) {
        typeRef.setTarget(type);
        return this;
    }

    /**
     * Both values are Java bytes, so file indexes and line numbers above 127 can't be stored. The
     * abbreviation built here carries neither attribute.
     */
    public FormalParameterDie setDeclFileLine(byte declFile, byte declLine) {
        this.declFile = declFile;
        this.declLine = declLine;
        return this;
    }

    public FormalParameterDie setLocationExpr(long lowPc, long highPc, ExprBuilder expr) {
        this.appendLocation(lowPc, highPc, expr);
        return this;
    }

    @Override
    protected void writeAttribute(AbbrevAttribute attr, WriteContext ctx) {
        switch (attr.attribute) {
            case DW_AT_name: {
                this.writeName(ctx, attr, ctx.strings);
                break;
            }
            // These cases are only reached through an abbreviation that lists decl_file or
            // decl_line.
            case DW_AT_decl_file: {
                attr.form.write(ctx.out, declFile);
                break;
            }
            case DW_AT_decl_line: {
                attr.form.write(ctx.out, declLine);
                break;
            }
            case DW_AT_type: {
                typeRef.writeRef(ctx.out, attr, ctx.refs);
                break;
            }
            case DW_AT_location: {
                this.writeLocation(attr, ctx);
                break;
            }
            default:
                assert (false) : "unsupported attribute type: " + attr.attribute;
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_name: {
                return getName();
            }
            case DW_AT_decl_file: {
                return declFile;
            }
            case DW_AT_decl_line: {
                return declLine;
            }
            case DW_AT_type: {
                // Unlike the base class, returns the resolved target entry rather than the
                // TypeRef.
                return typeRef.getTarget();
            }
            case DW_AT_location: {
                return getLocations();
            }
            default:
                return super.attributeValue(attr);
        }
    }

    @Override
    public LocatedEntry addRange(long lowPc, long highPc, ExprBuilder expr) {
        return this.setLocationExpr(lowPc, highPc, expr);
    }

}
