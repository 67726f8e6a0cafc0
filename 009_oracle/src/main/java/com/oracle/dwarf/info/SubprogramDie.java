/*
 * Models a DWARF subprogram entry and writes its attributes as laid out by the abbreviation chosen
 * in the constructor. The chained setters fill fields, and writeAttribute encodes each attribute
 * in its form. Low and high PC are stored as offsets. They become addresses by adding the low PC
 * of the section's getDie() entry, and each gets a TEXT relocation. attributeValue returns the
 * same values per attribute and defers the rest to DebugEntry.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.expr.ExprBuilder;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.DebugInfoSection;
import com.oracle.dwarf.section.DebugInfoSection.DieRef;
import com.oracle.objectfile.SectionName;

public class SubprogramDie extends DebugEntry implements CodeRange {

    boolean                 external;
    boolean                 trampoline;
    boolean                 artificial;

    /**
     * These are offsets, not addresses. They are added to the low PC of the section's getDie()
     * entry when written or queried.
     */
    long                    lowPcOffset;
    long                    highPcOffset;
   
    /**
     * Expression written for DW_AT_frame_base; it must be set before that attribute is written.
     */
    ExprBuilder             frameBase;

    boolean                 prototyped;

    String                  linkageName;

    public SubprogramDie(DebugInfoSection section, TypeDie returnType) {
        super(DwarfTag.DW_TAG_subprogram, section);
        // The key selects one of two attribute layouts, so entries with and without a return type
        // get different abbreviations. DW_AT_type is added only when returnType is non-null.
        withAbbrevKey(returnType != null ? WITH_RETURN_TYPE_NAME : WITHOUT_RETURN_TYPE_NAME, true,
                () -> {
                    AbbrevAttribute.AttributeBuilder builder = new AbbrevAttribute.AttributeBuilder()
                            .add(DwarfAttribute.DW_AT_external, DwarfForm.DW_FORM_flag)
                            .add(DwarfAttribute.DW_AT_name, DwarfForm.DW_FORM_strp)
                            .add(DwarfAttribute.DW_AT_artificial, DwarfForm.DW_FORM_flag)
                            .add(DwarfAttribute.DW_AT_trampoline, DwarfForm.DW_FORM_flag)
                            .add(DwarfAttribute.DW_AT_low_pc, DwarfForm.DW_FORM_addr)
                            .add(DwarfAttribute.DW_AT_high_pc, DwarfForm.DW_FORM_addr);
                    if (returnType != null) {
                        builder.add(DwarfAttribute.DW_AT_type, DwarfForm.DW_FORM_ref4);
                    }
                    return builder.getAttributes();
                });
        // With a null return type the target is null, and the chosen layout has no DW_AT_type to
        // write.
        typeRef.setTarget(returnType);
    }

    public SubprogramDie setTrampoline(boolean trampoline) {
        this.trampoline = trampoline;
        return this;
    }

    private final static String WITH_RETURN_TYPE_NAME = "SUBPROGRAM_WITH_RETURNTYPE";
    private final static String WITHOUT_RETURN_TYPE_NAME = "SUBPROGRAM_WITHOUT_RETURNTYPE";

    public SubprogramDie setArtificial(boolean artificial) {
        this.artificial = artificial;
        return this;
    }

    public SubprogramDie setExternal(boolean external) {
        this.external = external;
        return this;
    }

    public SubprogramDie setName(String name) {
        setEntryName(name);
        return this;
    }

    /**
     * Stores into the inherited declFile and declLine fields, which the decl attribute cases
     * write.
     */
    public SubprogramDie setDeclaration(byte declFile, byte declLine) {
        this.declFile = declFile;
        this.declLine = declLine;
        return this;
    }

    /**
     * Both arguments are offsets from the section entry's low PC. The setters' assertions reject
     * negative values.
     */
    public SubprogramDie setPcRange(long lowPc, long highPc) {

        setLowPc(lowPc);
        setHighPc(highPc);
        return this;
    }

    public SubprogramDie setFrameBase(ExprBuilder frameBase) {
        this.frameBase = frameBase;
        return this;
    }

    public SubprogramDie setPrototyped(boolean prototyped) {
        this.prototyped = prototyped;
        return this;
    }

    public SubprogramDie setLinkageName(String linkageName) {
        this.linkageName = linkageName;
        return this;
    }


    @Override
    protected void writeAttribute(AbbrevAttribute a, WriteContext context) {

        // Each case writes through the attribute's own form, so the encoded width follows the
        // abbreviation.
        switch (a.attribute) {

            case DW_AT_external: {
                a.form.write(context.out, external);
                break;
            }
            case DW_AT_name: {
                writeName(context, a, context.strings);
                break;
            }

            case DW_AT_artificial: {
                a.form.write(context.out, artificial);
                break;
            }
            case DW_AT_trampoline: {
                a.form.write(context.out, trampoline);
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

            case DW_AT_low_pc: {
                // Example: a section entry low PC of 0x1000 with lowPcOffset 0x40 writes 0x1040.
                // write returns the byte count, so pushSkip(-size) steps back to the value's start
                // and the relocation covers exactly those bytes. pop then returns to the end.
                int size = a.form.write(context.out, getSection().getDie().getLowPc() + lowPcOffset);
                context.out.pushSkip(-size);
                context.relocs.addRelocation(context.out.getBuffer(), getSection().getSection().getElement(), context.out.pos(), size,
                        SectionName.TEXT, true);
                context.out.pop();
                break;
            }
            case DW_AT_high_pc: {
                // high_pc is written as an address, the section low PC plus highPcOffset, not as a
                // length. It gets its own relocation the same way.
                int size = a.form.write(context.out, getSection().getDie().getLowPc() + highPcOffset);
                context.out.pushSkip(-size);
                context.relocs.addRelocation(context.out.getBuffer(), getSection().getSection().getElement(), context.out.pos(), size,
                        SectionName.TEXT, true);
                context.out.pop();
                break;
            }

            case DW_AT_frame_base: {
                // frameBase is encoded with toByteArray and written in the attribute's form.
                a.form.write(context.out, frameBase.toByteArray());
                break;
            }

            case DW_AT_sibling: {
                // The position is taken before the zero placeholder is written, so the recorded
                // reference points at the placeholder's bytes.
                context.refs.add(new DieRef(context.out.pos(), sibling));
                a.form.write(context.out, 0);
                break;
            }

            case DW_AT_prototyped: {
                a.form.write(context.out, prototyped);
                break;
            }

            case DW_AT_type: {
                // typeRef writes the return type reference in the attribute's form, using the
                // shared refs list.
                typeRef.writeRef(context.out, a, context.refs);
                break;
            }

            case DW_AT_linkage_name: {
                writeStringAttr(context, a, context.strings, linkageName);
                break;
            }

            default:
                // An attribute with no case trips the assertion when assertions are enabled.
                // Otherwise nothing is written for it.
                assert false : "unsupported attribute type: " + a.attribute;
                break;

        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute a) {
        switch (a) {
            case DW_AT_external:
                return external;
            case DW_AT_artificial:
                return artificial;
            case DW_AT_trampoline:
                return trampoline;
            case DW_AT_low_pc:
                // Returns the same absolute values that writeAttribute writes for the PC
                // attributes.
                return getSection().getDie().getLowPc() + lowPcOffset;
            case DW_AT_high_pc:
                return getSection().getDie().getLowPc() + highPcOffset;
            case DW_AT_frame_base:
                // Returns the ExprBuilder itself, not its encoded bytes.
                return frameBase;
            case DW_AT_prototyped:
                return prototyped;
            case DW_AT_linkage_name:
                return linkageName;
        }
        return super.attributeValue(a);
    }

    @Override
    public long getLowPc() {
        // Returns the stored offset, not the absolute address that is written out.
        return lowPcOffset;
    }

    @Override
    public long getHighPc() {
        return highPcOffset;
    }

    @Override
    public void setLowPc(long lowPc) {
        // A negative offset trips the assertion.
        assert lowPc >= 0;
        this.lowPcOffset = lowPc;
    }

    @Override
    public void setHighPc(long highPc) {
        assert highPc >= 0;
        this.highPcOffset = highPc;
    }
}
