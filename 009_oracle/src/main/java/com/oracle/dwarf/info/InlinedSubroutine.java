/*
 * Builds a DW_TAG_inlined_subroutine entry for one inlined call site covering a single address
 * range, linked through DW_AT_abstract_origin to an InlinableSubprogram. Setters fill the call
 * file and line, the artificial and trampoline flags, the range and the origin, and writeAttribute
 * then emits them in the abbrev's order. Range addresses are stored relative to the low pc of
 * getSection().getDie() and become absolute, with a relocation, when written. The origin reference
 * is written directly once the origin's offset is known; otherwise it is recorded as a DieRef with
 * a placeholder.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.section.DebugInfoSection;
import com.oracle.dwarf.section.DebugInfoSection.DieRef;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute.AttributeBuilder;
import com.oracle.objectfile.SectionName;
import com.oracle.objectfile.io.OutputAssembler;

import java.util.List;

/** Represents an inlined call site with a single code range. */
public class InlinedSubroutine extends DebugEntry implements CodeRange {

    /**
     * Both bounds are offsets from the low pc of getSection().getDie(), not absolute addresses,
     * and highPc is an end address, not a length.
     */
    long lowPc;
    long highPc;
    int callFile;
    int callLine;
    boolean artificial;
    boolean trampoline;

    /**
     * 0 means no origin was ever set and -1 means set but not yet resolved; any other value is the
     * origin's offset, cached by writeAbstractOriginRef.
     */
    private long abstractOriginOffset;
    private InlinableSubprogram abstractOrigin;

    public InlinedSubroutine(DebugInfoSection section) {
        super(DwarfTag.DW_TAG_inlined_subroutine, section);
        withAbbrev(true, () -> {
            return new AttributeBuilder()
                            .add(DwarfAttribute.DW_AT_call_file, DwarfForm.DW_FORM_data4)
                            .add(DwarfAttribute.DW_AT_call_line, DwarfForm.DW_FORM_data4)
                            .add(DwarfAttribute.DW_AT_abstract_origin, DwarfForm.DW_FORM_ref4)
                            .add(DwarfAttribute.DW_AT_artificial, DwarfForm.DW_FORM_flag)
                            .add(DwarfAttribute.DW_AT_trampoline, DwarfForm.DW_FORM_flag)
                            .add(DwarfAttribute.DW_AT_low_pc, DwarfForm.DW_FORM_addr)
                            .add(DwarfAttribute.DW_AT_high_pc, DwarfForm.DW_FORM_addr)
                            .getAttributes();
        });
    }

    @Override
    public void setLowPc(long lowPc) {
        assert lowPc >= 0;
        this.lowPc = lowPc;
    }

    @Override
    public void setHighPc(long highPc) {
        assert highPc >= 0;
        this.highPc = highPc;
    }

    @Override
    public long getLowPc() {
        return lowPc;
    }

    @Override
    public long getHighPc() {
        return highPc;
    }

    @Override
    protected void writeAttribute(AbbrevAttribute a, WriteContext c) {
        switch (a.attribute) {
            case DW_AT_low_pc:
                // Example: with a base low pc of 0x1000 and lowPc 0x20, the form writes 0x1020;
                // size is the byte count the form produced.
                int size = a.form.write(c.out, getSection().getDie().getLowPc() + lowPc);
                /* Write relocation entry. */
                c.out.pushSkip(-size);
                // pushSkip(-size) stepped back over the bytes just written, so pos() is their
                // start and the text-section relocation covers exactly them; pop returns to the
                // end.
                c.relocs.addRelocation(c.out.getBuffer(), getSection().getSection().getElement(), c.out.pos(), size, SectionName.TEXT, true);
                c.out.pop();
                break;
            case DW_AT_high_pc:
                // The same base is added as for the low pc, so both bounds must be measured from
                // the same origin to keep the range consistent.
                size = a.form.write(c.out, getSection().getDie().getLowPc() + highPc);
                /* write relocation entry */
                c.out.pushSkip(-size);
                c.relocs.addRelocation(c.out.getBuffer(), getSection().getSection().getElement(), c.out.pos(), size, SectionName.TEXT, true);
                c.out.pop();
                break;
            case DW_AT_sibling:
                c.refs.add(new DieRef(c.out.pos(), sibling));
                a.form.write(c.out, 0);
                break;
            case DW_AT_abstract_origin:
                writeAbstractOriginRef(c.out, a, c.refs);
                break;
            case DW_AT_call_file:
                a.form.write(c.out, callFile);
                break;
            case DW_AT_call_line:
                a.form.write(c.out, callLine);
                break;
            case DW_AT_artificial:
                a.form.write(c.out, artificial);
                break;
            case DW_AT_trampoline:
                a.form.write(c.out, trampoline);
                break;
            default:
                assert false : "unsupported attribute type: " + a.attribute;
                break;
        }
    }

    public InlinedSubroutine setAbstractOrigin(InlinableSubprogram top) {
        abstractOrigin = top;
        // Resetting the offset to -1 makes the next write look up the new origin's offset rather
        // than reuse one from a previous origin.
        abstractOriginOffset = -1;
        return this;
    }

    public InlinedSubroutine setCallFile(int callFile) {
        this.callFile = callFile;
        return this;
    }

    public InlinedSubroutine setCallLine(int callLine) {
        this.callLine = callLine;
        return this;
    }

    public InlinedSubroutine setArtificial(boolean artificial) {
        this.artificial = artificial;
        return this;
    }

    public InlinedSubroutine setTrampoline(boolean trampoline) {
        this.trampoline = trampoline;
        return this;
    }

    public InlinableSubprogram getAbstractOrigin() {
        // Returns the cached object when one is held; otherwise it looks the entry up by the
        // stored offset, and the cast fails if the entry there is not an InlinableSubprogram.
        if (abstractOrigin != null) {
            return abstractOrigin;
        }
        abstractOrigin = (InlinableSubprogram) getSection().getDie().findByOffset(abstractOriginOffset);
        return abstractOrigin;
    }

    private void writeAbstractOriginRef(OutputAssembler out, AbbrevAttribute a, List<DieRef> refs) {
        // Precondition: setAbstractOrigin has been called; otherwise the offset is still its
        // default 0.
        assert abstractOriginOffset != 0 : "Type ref is written where no type ref was set";
        if (abstractOriginOffset == -1) {
            // The first write asks the origin for its offset, and once that is not -1 it is kept,
            // so later writes skip the lookup.
            abstractOriginOffset = abstractOrigin.getOffset();
        }
        if (abstractOriginOffset == -1) {
            /* Origin offset not known yet: record the reference and write a placeholder. */
            refs.add(new DieRef(out.pos(), abstractOrigin));
            a.form.write(out, 0);
        } else {
            a.form.write(out, abstractOriginOffset);
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_low_pc:
                return lowPc;
            case DW_AT_high_pc:
                return highPc;
            case DW_AT_abstract_origin:
                return abstractOrigin;
            case DW_AT_call_file:
                return callFile;
            case DW_AT_call_line:
                return callLine;
            case DW_AT_artificial:
                return artificial;
            case DW_AT_trampoline:
                return trampoline;
            default:
                return super.attributeValue(attr);
        }
    }
}
