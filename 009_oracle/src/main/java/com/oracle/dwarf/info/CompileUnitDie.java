/*
 * Top-level entry of a compilation unit: it holds the producer, language, name, directory, code
 * address range and line-table reference, and writes them with one shared abbreviation that allows
 * children. Before writeUnit, updateChildSiblings must run once to add sibling links through the
 * child tree. writeUnit then builds a WriteContext and serializes this entry and all its children
 * depth-first. Address attributes get relocations against the text section. The line-table offset
 * gets one against the line section only when the owner records debug relocations.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.expr.Language;
import com.oracle.dwarf.section.AbbrevSection;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.DebugInfoSection;
import com.oracle.dwarf.section.DebugInfoSection.DieRef;
import com.oracle.dwarf.section.DebugSections;
import com.oracle.dwarf.sections.DwarfSectionName;
import com.oracle.dwarf.section.RelocationContext;
import com.oracle.objectfile.SectionName;
import com.oracle.objectfile.StringTable;
import com.oracle.objectfile.io.OutputAssembler;

import java.util.List;

public class CompileUnitDie extends DebugEntry {
    private String producer;
    private Language language;
    private String compDir;
    private long lowPc;
    private long highPc;
    /**
     * Passed untyped to the data4 form writer.
     */
    private Object stmtList;
    /**
     * Starts true so a unit can't be written before sibling links are set; cleared after the first
     * link pass.
     */
    private boolean siblingsPending = true;

    public CompileUnitDie(DebugInfoSection section) {
        super(DwarfTag.DW_TAG_compile_unit, section);
        this.withAbbrev(true, () -> new AbbrevAttribute.AttributeBuilder().add(DwarfAttribute.DW_AT_producer, DwarfForm.DW_FORM_strp)
                .add(DwarfAttribute.DW_AT_language, DwarfForm.DW_FORM_data1)
                .add(DwarfAttribute.DW_AT_name, DwarfForm.DW_FORM_strp)
                .add(DwarfAttribute.DW_AT_comp_dir, DwarfForm.DW_FORM_strp)
                .add(DwarfAttribute.DW_AT_low_pc, DwarfForm.DW_FORM_addr)
                .add(DwarfAttribute.DW_AT_high_pc, DwarfForm.DW_FORM_addr)
                .add(DwarfAttribute.DW_AT_stmt_list, DwarfForm.DW_FORM_data4).getAttributes());
    }

    public CompileUnitDie setProducer(String producer) {
        this.producer = producer;
        return this;
    }

    public CompileUnitDie setLanguage(Language language) {
        this.language = language;
        return this;
    }

    public CompileUnitDie withName(String name) {
        this.setEntryName(name);
        return this;
    }

    public CompileUnitDie setCompDir(String compDir) {
        this.compDir = compDir;
        return this;
    }

    public CompileUnitDie setPcRange(long lowPc, long highPc) {
        this.lowPc = lowPc;
        this.highPc = highPc;
        return this;
    }

    public CompileUnitDie setStmtList(Object stmtList) {
        this.stmtList = stmtList;
        return this;
    }

    public long getLowPc() {
        return lowPc;
    }

    /**
     * The link pass runs on the first call only, so repeated calls don't swap abbreviations a
     * second time.
     */
    public void updateChildSiblings(AbbrevSection abbrevSection) {
        if (siblingsPending) {
            this.linkSiblings(abbrevSection);
            this.siblingsPending = false;
        }
    }

    public final void writeUnit(OutputAssembler assembler, List<DieRef> refs, RelocationContext relocs, StringTable strings, DebugSections sections) {
        // Checked only with assertions enabled.
        assert !siblingsPending : "updateChildSiblings(AbbrevSectionImpl) needs to run before";
        writeTo(new WriteContext(assembler, refs, relocs, strings, sections));
    }

    @Override
    protected void writeAttribute(AbbrevSection.AbbrevAttribute attr, WriteContext ctx) {
        switch (attr.attribute) {
            case DW_AT_producer: {
                // Written as the string-table index of producer, with no relocation entry.
                attr.form.write(ctx.out, ctx.strings.indexFor(producer));
                break;
            }
            case DW_AT_language: {
                attr.form.write(ctx.out, language.getValue());
                break;
            }
            case DW_AT_name: {
                writeName(ctx, attr, ctx.strings);
                break;
            }
            case DW_AT_comp_dir: {
                attr.form.write(ctx.out, ctx.strings.indexFor(compDir));
                break;
            }
            case DW_AT_low_pc: {
                // write returns the number of bytes written. Stepping back by that count puts
                // pos() at the field's start, where the relocation to the text section is
                // recorded, and pop restores the write position after the field.
                int offset = attr.form.write(ctx.out, lowPc);
                ctx.out.pushSkip(-offset);
                ctx.relocs.addRelocation(ctx.out.getBuffer(), this.getSection().getSection().getElement(), ctx.out.pos(), offset, SectionName.TEXT, true);
                ctx.out.pop();
                break;
            }
            case DW_AT_high_pc: {
                // Same pattern as low_pc, for the end address.
                int offset = attr.form.write(ctx.out, highPc);
                ctx.out.pushSkip(-offset);
                ctx.relocs.addRelocation(ctx.out.getBuffer(), this.getSection().getSection().getElement(), ctx.out.pos(), offset, SectionName.TEXT, true);
                ctx.out.pop();
                break;
            }
            case DW_AT_stmt_list: {
                int offset = attr.form.write(ctx.out, stmtList);
                // Without debug relocations the raw value written above stays as is.
                if (this.getSection().getSection().getOwner().shouldRecordDebugRelocations()) {
                    ctx.out.pushSkip(-offset);
                    ctx.relocs.addRelocation(ctx.out.getBuffer(), this.getSection().getSection().getElement(), ctx.out.pos(), offset,
                            DwarfSectionName.DEBUG_LINE, false);
                    ctx.out.pop();
                }
                break;
            }
            default:
                assert (false) : "unsupported attribute type: " + attr.attribute;
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_producer: {
                return this.producer;
            }
            case DW_AT_language: {
                return this.language;
            }
            case DW_AT_name: {
                return this.getName();
            }
            case DW_AT_comp_dir: {
                return this.compDir;
            }
            case DW_AT_low_pc: {
                return this.lowPc;
            }
            case DW_AT_high_pc: {
                return this.highPc;
            }
            case DW_AT_stmt_list: {
                return this.stmtList;
            }
            default:
                return super.attributeValue(attr);
        }
    }
}
