/*
 * Builds a DW_TAG_lexical_block entry for one code range given by a low and a high pc. The bounds
 * are kept relative to the low pc of getSection().getDie(). writeAttribute adds that base and
 * records a text-section relocation over each written address, and attributeValue reports the same
 * base-adjusted values.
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

public class LexicalBlock extends DebugEntry implements CodeRange {

    int ranges;
    long lowPc;
    long highPc;

    public LexicalBlock(DebugInfoSection section) {
        super(DwarfTag.DW_TAG_lexical_block, section);
        withAbbrev(true, () -> {
            return new AttributeBuilder()
                            .add(DwarfAttribute.DW_AT_low_pc, DwarfForm.DW_FORM_addr)
                            .add(DwarfAttribute.DW_AT_high_pc, DwarfForm.DW_FORM_addr)
                            .getAttributes();
        });
    }

    /**
     * Goes through the setters so that both non-negative assertions apply; setRange(0x10, 0x40)
     * with a base of 0x400000 writes 0x400010 and 0x400040.
     */
    public LexicalBlock setRange(long lowPc, long highPc) {
        this.setLowPc(lowPc);
        this.setHighPc(highPc);
        return this;
    }

    @Override
    protected void writeAttribute(AbbrevAttribute a, WriteContext c) {
        switch (a.attribute) {
            case DW_AT_ranges:
                // Written only when the abbrev lists DW_AT_ranges, which the constructor's abbrev
                // does not; the value is the raw int field.
                a.form.write(c.out, ranges);
                break;
            case DW_AT_low_pc:
                int size = a.form.write(c.out, getSection().getDie().getLowPc() + lowPc);
                /* Write relocation entry. */
                c.out.pushSkip(-size);
                // The write leaves the position after the address, pushSkip(-size) moves back to
                // its start for the relocation, and pop restores the end so the next attribute
                // follows it.
                c.relocs.addRelocation(c.out.getBuffer(), getSection().getSection().getElement(), c.out.pos(), size, SectionName.TEXT, true);
                c.out.pop();
                break;
            case DW_AT_high_pc:
                size = a.form.write(c.out, getSection().getDie().getLowPc() + highPc);
                /* write relocation entry */
                c.out.pushSkip(-size);
                c.relocs.addRelocation(c.out.getBuffer(), getSection().getSection().getElement(), c.out.pos(), size, SectionName.TEXT, true);
                c.out.pop();
                break;
            case DW_AT_sibling:
                // A zero placeholder is written, and the DieRef keeps its position so the
                // sibling's offset can be filled in later.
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
            case DW_AT_ranges:
                return ranges;
            case DW_AT_low_pc:
                // Unlike the getters, this adds the base, matching the address written before
                // relocation.
                return getSection().getDie().getLowPc() + lowPc;
            case DW_AT_high_pc:
                return getSection().getDie().getLowPc() + highPc;
            default:
                return super.attributeValue(attr);
        }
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
    public void setLowPc(long lowPc) {
        assert lowPc >= 0;
        this.lowPc = lowPc;
    }

    @Override
    public void setHighPc(long highPc) {
        assert highPc >= 0;
        this.highPc = highPc;
    }

}
