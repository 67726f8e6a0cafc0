/*
 * Builds a DW_TAG_variable entry that gives a located member's address and points back through
 * DW_AT_specification to its MemberEntry declaration. Callers set the location, and optionally the
 * in-register and shift settings, before writing. writeAttribute then builds a DWARF expression
 * from them into a block1 attribute. Only the memory form, whose expression holds an 8-byte
 * address, also gets a relocation against the SVM_HEAP section.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.expr.ExprBuilder;
import com.oracle.dwarf.section.DebugInfoSection;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute.AttributeBuilder;
import com.oracle.objectfile.SectionName;

/**
 * Variable entry for a located member: refers to the member's declaration through its
 * specification and gives the member's location.
 * 
 * <pre>
 * LOCATED VAR
 *  - specification(decl)
 *  - location
 * </pre>
 */
public class LocatedVariable extends DebugEntry {

    public LocatedVariable(DebugInfoSection section, MemberEntry specification) {
        super(DwarfTag.DW_TAG_variable, section);
        withAbbrev(false, () -> {
            return new AttributeBuilder()
                            .add(DwarfAttribute.DW_AT_specification, DwarfForm.DW_FORM_ref4)
                            .add(DwarfAttribute.DW_AT_location, DwarfForm.DW_FORM_block1)
                            .getAttributes();
        });
        this.specification.setTarget(specification);
    }

    private TypeRef<MemberEntry> specification = new TypeRef<>();
    /**
     * -1 marks an unset location; writing DW_AT_location asserts that it was set.
     */
    private long location = -1;
    private boolean shifted = false;
    private boolean inRegister = false;
    private int shiftAmount = 0;

    @Override
    protected void writeAttribute(AbbrevAttribute a, WriteContext c) {
        switch (a.attribute) {
            case DW_AT_specification:
                specification.writeRef(c.out, a, c.refs);
                break;
            case DW_AT_location:
                assert location != -1;
                ExprBuilder builder = ExprBuilder.create();
                if (inRegister) {
                    // no relocation is needed for this form of the location
                    if (shifted) {
                        // The unsigned shift drops the low bits without sign extension: location
                        // 0x1000 with shiftAmount 3 becomes 0x200, and stack_value then makes the
                        // result the value itself.
                        builder.addr(location >>> shiftAmount);
                        builder.stackValue();
                    } else {
                        builder.constant(location);
                        builder.extend(true, 0);
                    }
                    a.form.write(c.out, builder.toByteArray());
                    break;
                }
                // In the memory form, the address is the last operand of the expression, or is
                // followed only by stack_value when shifted.
                builder.addr(location);
                if (shifted) {
                    builder.stackValue();
                }
                a.form.write(c.out, builder.toByteArray());
                // step back to the 8-byte address inside the written expression and relocate it
                c.out.pushPos();
                if (shifted) { // 0x9f - stack_value skip
                    c.out.skip(-1 /* size */);
                }
                // Counted from the end of the block, 8 bytes back (after the 1-byte stack_value
                // skip when shifted) is the first byte of the address operand, so addr must emit
                // exactly 8 operand bytes.
                c.out.skip(-8 /* size */);
                int size = 8;
                SectionName sectionName = SectionName.SVM_HEAP;
                // The relocated address refers to the SVM_HEAP section, and its size of 8 matches
                // the operand addr emitted.
                c.relocs.addRelocation(c.out.getBuffer(), getSection().getSection().getElement(), c.out.pos(), size, sectionName, false);
                c.out.pop();
                break;
            default:
                assert false : "unsupported attribute type: " + a.attribute;
                break;
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_specification:
                return specification.getTarget();
            case DW_AT_location:
                return location;
            default:
                return super.attributeValue(attr);
        }
    }

    public void setLocation(long location) {
        this.location = location;
    }

    public void setShifted(boolean shifted) {
        this.shifted = shifted;
    }

    public void setInRegister(boolean b) {
        this.inRegister = b;
    }

    /**
     * Read only in the in-register, shifted case.
     */
    public void setShiftAmount(int shiftsUsed) {
        this.shiftAmount = shiftsUsed;
    }
}
