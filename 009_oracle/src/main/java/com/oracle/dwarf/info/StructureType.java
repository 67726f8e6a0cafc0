/*
 * Builds a DW_TAG_structure_type entry with a name, a byte size and an optional data location
 * expression. The constructor decides once whether a data location exists and picks the matching
 * shared abbrev key. The size comes either from setByteSize as a number or from setByteSizeExpr as
 * an expression, and the setters' assertions forbid using both. writeAttribute picks between them
 * by the form the abbrev declares.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.expr.ExprBuilder;
import com.oracle.dwarf.section.DebugInfoSection;
import com.oracle.dwarf.section.DebugInfoSection.DieRef;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute.AttributeBuilder;

/** Represents a structure type (class or struct). */
public class StructureType extends TypeDie {

    /** Standard abbrev code key for class entries with a data location expression. */
    private static final String KEY_WITH_DATA_LOCATION = "STRUCTURETYPE_WITH_DATA_LOCATION";
    /** Standard abbrev code key for class entries w/o a data location expression. */
    private static final String KEY_WITHOUT_DATA_LOCATION = "STRUCTURETYPE_WITHOUT_DATA_LOCATION";

    /** The data location expression, or null if there is none. */
    private final ExprBuilder dataLocation;

    /**
     * The setters' assertions allow only one of a non-null byteSizeExpr and a byteSize other than
     * -1, where -1 means no numeric size.
     */
    ExprBuilder byteSizeExpr;
    int byteSize = -1;

    public StructureType(DebugInfoSection section, ExprBuilder dataLocation) {
        super(DwarfTag.DW_TAG_structure_type, section);
        /* An empty data location expression counts as none. */
        this.dataLocation = dataLocation == null || dataLocation.isEmpty() ? null : dataLocation;
        // Keying on the normalized dataLocation rather than the argument sends an empty expression
        // to the layout without DW_AT_data_location.
        withAbbrevKey(this.dataLocation != null ? KEY_WITH_DATA_LOCATION : KEY_WITHOUT_DATA_LOCATION, true, () -> {
            AttributeBuilder ab = new AttributeBuilder();
            ab.add(DwarfAttribute.DW_AT_name, DwarfForm.DW_FORM_strp).add(DwarfAttribute.DW_AT_byte_size, DwarfForm.DW_FORM_data1);
            if (this.dataLocation != null) {
                ab.add(DwarfAttribute.DW_AT_data_location, DwarfForm.DW_FORM_block1);
            }
            return ab.getAttributes();
        });
    }

    public StructureType withName(String name) {
        setEntryName(name);
        return this;
    }

    /**
     * Example: setByteSize(16) followed by setByteSizeExpr(e) trips the assertion in
     * setByteSizeExpr, since byteSize is no longer -1.
     */
    public StructureType setByteSize(int size) {
        assert byteSizeExpr == null;
        this.byteSize = size;
        return this;
    }

    public StructureType setByteSizeExpr(ExprBuilder byteSizeExpr) {
        assert byteSize == -1;
        this.byteSizeExpr = byteSizeExpr;
        return this;
    }

    @Override
    protected void writeAttribute(AbbrevAttribute a, WriteContext c) {
        switch (a.attribute) {
            case DW_AT_name:
                writeName(c, a, c.strings);
                break;
            case DW_AT_byte_size:
                // The branch follows the abbrev's form. The constructor declares data1, so that
                // layout writes the int byteSize, and the block1 branch needs an abbrev that
                // declares block1.
                if (a.form == DwarfForm.DW_FORM_block1) {
                    assert byteSize == -1;
                    a.form.write(c.out, byteSizeExpr.toByteArray());
                } else {
                    assert a.form == DwarfForm.DW_FORM_data1;
                    assert byteSizeExpr == null;
                    a.form.write(c.out, byteSize);
                }
                break;
            case DW_AT_data_location:
                // Non-null here, because the constructor lists this attribute only when
                // dataLocation is non-null.
                a.form.write(c.out, dataLocation.toByteArray());
                break;
            case DW_AT_sibling:
                c.refs.add(new DieRef(c.out.pos(), sibling));
                a.form.write(c.out, 0);
                break;
            default:
                assert false : "unsupported attribute type: " + a.attribute;
                break;
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_byte_size:
                // Returns the expression if one was set, else the number, which is -1 when neither
                // setter was called.
                return byteSizeExpr == null ? byteSize : byteSizeExpr;
            case DW_AT_data_location:
                return dataLocation;
            default:
                return super.attributeValue(attr);
        }
    }
}
