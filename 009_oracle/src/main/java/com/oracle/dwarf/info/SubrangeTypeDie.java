/*
 * Models a DWARF array subrange: a referenced index type, a lower bound fixed at 0, and an upper
 * bound held either as an integer or as an expression. A marker value in upperBound records which
 * form is current. writeAttribute and attributeValue both branch on it.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.expr.ExprBuilder;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.DebugInfoSection;

public class SubrangeTypeDie extends DebugEntry {

    int         lowerBound;
    int         upperBound;
    /**
     * Stored in upperBound while an expression is in use. A literal bound of -2 reads the same as
     * this marker.
     */
    private final static int EXPRESSION_BOUND_MARKER = -2;
    ExprBuilder upperBoundExpression;

    public SubrangeTypeDie(DebugInfoSection section) {
        super(DwarfTag.DW_TAG_subrange_type, section);
        // The abbreviation fixes DW_AT_upper_bound to data4, so this entry writes the integer
        // bound.
        withAbbrev(false,
                () -> new AbbrevAttribute.AttributeBuilder()
                        .add(DwarfAttribute.DW_AT_type, DwarfForm.DW_FORM_ref4)
                        .add(DwarfAttribute.DW_AT_upper_bound, DwarfForm.DW_FORM_data4)
                        .getAttributes()
        );
        lowerBound = 0;
    }

    public SubrangeTypeDie setType(TypeDie type) {
        typeRef.setTarget(type);
        return this;
    }

    /**
     * Setting an integer clears any expression, so the two modes never hold at the same time.
     */
    public SubrangeTypeDie setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        upperBoundExpression = null;
        return this;
    }

    /**
     * Overwriting upperBound with the marker is what makes attributeValue return the expression.
     */
    public SubrangeTypeDie setUpperBoundExpression(ExprBuilder upperBoundExpression) {
        this.upperBoundExpression = upperBoundExpression;
        this.upperBound = EXPRESSION_BOUND_MARKER;
        return this;
    }

    @Override
    protected void writeAttribute(AbbrevAttribute a, WriteContext context) {

        switch (a.attribute) {
            case DW_AT_type: {
                typeRef.writeRef(context.out, a, context.refs);
                break;
            }

            case DW_AT_lower_bound:
                a.form.write(context.out, lowerBound);
                break;
            case DW_AT_upper_bound:
                // With data4, the integer is written and the assertion requires expression mode to
                // be off. With block1, the expression's bytes are written instead.
                if (a.form == DwarfForm.DW_FORM_data4) {
                    assert upperBound != EXPRESSION_BOUND_MARKER;
                    a.form.write(context.out, upperBound);
                } else {
                    assert a.form == DwarfForm.DW_FORM_block1;
                    assert upperBoundExpression != null;
                    a.form.write(context.out, upperBoundExpression.toByteArray());
                }
                break;

            default:
                assert false : "unsupported attribute type: " + a.attribute;
                break;
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute a) {
        switch (a) {
            case DW_AT_lower_bound:
                return lowerBound;
            case DW_AT_upper_bound:
                // Example: after setUpperBound(9) this returns 9, and after
                // setUpperBoundExpression(e) it returns e.
                return (upperBound == EXPRESSION_BOUND_MARKER) ? upperBoundExpression : upperBound;
        }
        return super.attributeValue(a);
    }
}
