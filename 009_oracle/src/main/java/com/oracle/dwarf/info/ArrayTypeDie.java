/*
 * Describes an array type as a debug-info entry with a referenced element type, a byte size and,
 * optionally, a data-location expression. The constructor picks one of two shared abbreviations
 * depending on whether an expression is given. When the unit is written, writeAttribute emits each
 * attribute in that abbreviation's order.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.expr.ExprBuilder;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.DebugInfoSection;

public class ArrayTypeDie extends TypeDie {
    /**
     * Keys for the two abbreviation variants, so arrays with and without an expression each share
     * one abbreviation.
     */
    private static final String withDataLocationKey = "WITH_DATA_LOCATION";
    private static final String withoutDataLocationKey = "WITHOUT_DATA_LOCATION";
    int byteSize;
    /**
     * Null means the abbreviation omits DW_AT_data_location. When present, its bytes are written
     * as a block1, whose one-byte length limits the expression to 255 bytes.
     */
    ExprBuilder dataLocation;

    public ArrayTypeDie(DebugInfoSection section, ExprBuilder dataLocation) {
        super(DwarfTag.DW_TAG_array_type, section);
        // The supplier only runs if no abbreviation exists yet for the key, so every later array
        // with the same key reuses it; the entry is marked as having children.
        this.withAbbrevKey((dataLocation != null ? withDataLocationKey : withoutDataLocationKey), true, () -> {
            AbbrevAttribute.AttributeBuilder attrBuilder = new AbbrevAttribute.AttributeBuilder().add(DwarfAttribute.DW_AT_type, DwarfForm.DW_FORM_ref4)
                    .add(DwarfAttribute.DW_AT_byte_size, DwarfForm.DW_FORM_data4);
            if (dataLocation != null) {
                attrBuilder.add(DwarfAttribute.DW_AT_data_location, DwarfForm.DW_FORM_block1);
            }
            return attrBuilder.getAttributes();
        });
        this.dataLocation = dataLocation;
    }

    public ArrayTypeDie setType(TypeDie type) {
        typeRef.setTarget(type);
        return this;
    }

    public ArrayTypeDie setByteSize(int byteSize) {
        this.byteSize = byteSize;
        return this;
    }

    @Override
    protected void writeAttribute(AbbrevAttribute attr, WriteContext ctx) {
        switch (attr.attribute) {
            case DW_AT_type: {
                this.typeRef.writeRef(ctx.out, attr, ctx.refs);
                break;
            }
            case DW_AT_data_location: {
                // Reached only for the data-location variant, where dataLocation is non-null.
                attr.form.write(ctx.out, dataLocation.toByteArray());
                break;
            }
            case DW_AT_sibling: {
                // The sibling's offset may not be known yet, so a zero placeholder is written and
                // its position recorded for later patching. This attribute is not among those the
                // constructor adds.
                ctx.refs.add(new DebugInfoSection.DieRef(ctx.out.pos(), sibling));
                attr.form.write(ctx.out, 0);
                break;
            }
            case DW_AT_byte_size: {
                // A data4 field, so an inline array of 256 bytes or more keeps its size.
                attr.form.write(ctx.out, byteSize);
                break;
            }
            default:
                assert (false) : "unsupported attribute type: " + attr.attribute;
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_data_location: {
                // Returns the builder itself, not its bytes.
                return dataLocation;
            }
            case DW_AT_byte_size: {
                return byteSize;
            }
            default:
                return super.attributeValue(attr);
        }
    }
}
