/*
 * Models a DWARF variable entry with a name, a type reference, and a location given as PC ranges
 * paired with expressions. The abbreviation uses data4 for DW_AT_location. The constructor then
 * calls readLocationForm from LocatedEntry. setLocation and addRange both feed appendLocation, and
 * writeAttribute passes the location to writeLocation.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.expr.ExprBuilder;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.DebugInfoSection;

public class VariableDie extends LocatedEntry {

    public VariableDie(DebugInfoSection section) {
        super(DwarfTag.DW_TAG_variable, section);
        withAbbrev(false,
                () -> new AbbrevAttribute.AttributeBuilder()
                        .add(DwarfAttribute.DW_AT_name, DwarfForm.DW_FORM_strp)
                        .add(DwarfAttribute.DW_AT_type, DwarfForm.DW_FORM_ref4)
                        .add(DwarfAttribute.DW_AT_location, DwarfForm.DW_FORM_data4)
                        .getAttributes()
        );
        // Runs after withAbbrev, once the attribute list containing DW_AT_location has been
        // registered.
        readLocationForm();
    }


    public VariableDie setName(String name) {
        setEntryName(name);
        return this;
    }

    public VariableDie setType(TypeDie type) {
        typeRef.setTarget(type);
        return this;
    }

    public VariableDie setDeclaration(byte declFile, byte declLine) {
        this.declFile = declFile;
        this.declLine = declLine;
        return this;
    }

    /**
     * Each call passes one PC range and its expression to appendLocation.
     */
    public VariableDie setLocation(long            lowPc, long            highPc, ExprBuilder    expr) {
        appendLocation(lowPc, highPc, expr);
        return this;
    }

    @Override
    protected void writeAttribute(AbbrevAttribute a, WriteContext context) {

        switch (a.attribute) {

            case DW_AT_name: {
                writeName(context, a, context.strings);
                break;
            }

            case DW_AT_decl_file: {
                a.form.write(context.out, declFile);
                break;
            }
            case DW_AT_decl_line: {
                a.form.write(context.out, declLine);
                break;
            }

            case DW_AT_type: {
                typeRef.writeRef(context.out, a, context.refs);
                break;
            }

            case DW_AT_location: {
                // Encoding is left to the inherited writeLocation, which receives the attribute
                // with its form.
                writeLocation(a, context);
                break;
            }

            default:
                assert false : "unsupported attribute type: " + a.attribute;
                break;

        }
    }

    @Override
    public LocatedEntry addRange(long start, long end, ExprBuilder expr) {
        // Implements the LocatedEntry hook by delegating to setLocation, so both entry points
        // record ranges the same way.
        return setLocation(start, end, expr);
    }
}
