/*
 * Builds the DW_TAG_subprogram entry that inlined call sites name as their abstract origin. The
 * constructor picks one of two shared abbrev keys depending on whether a return type is given. The
 * fluent setters fill the fields that writeAttribute and attributeValue read when the entry is
 * emitted or queried. DW_AT_inline is not stored at all: it is always written and reported as
 * DW_INL_inlined.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfInline;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.expr.ExprBuilder;
import com.oracle.dwarf.section.DebugInfoSection;
import com.oracle.dwarf.section.DebugInfoSection.DieRef;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute.AttributeBuilder;

/** Subprogram entry that inlined subroutines refer to as their abstract origin. */
public class InlinableSubprogram extends DebugEntry {

    /** Standard abbrev code key for a subprogram that returns a value. */
    private static final String KEY_WITH_RETURN_TYPE = "INLINABLESUBPROGRAM_WITH_RETURNTYPE";
    /** Standard abbrev code key for a subprogram that returns void. */
    private static final String KEY_WITHOUT_RETURN_TYPE = "INLINABLESUBPROGRAM_WITHOUT_RETURNTYPE";
    /**
     * Left null until setFrameBase is called, and writing DW_AT_frame_base dereferences it, so the
     * setter must come first whenever the abbrev lists that attribute.
     */
    ExprBuilder frameBase;

    boolean prototyped;

    String linkageName;

    public InlinableSubprogram(DebugInfoSection section, TypeDie top) {
        super(DwarfTag.DW_TAG_subprogram, section);
        // Choosing the key from top keeps the two attribute layouts apart: void subprograms get
        // inline and name only, and the others also get a 4-byte DW_AT_type reference.
        withAbbrevKey(top != null ? KEY_WITH_RETURN_TYPE : KEY_WITHOUT_RETURN_TYPE, true, () -> {
            AttributeBuilder ab = new AttributeBuilder()
                            .add(DwarfAttribute.DW_AT_inline, DwarfForm.DW_FORM_data1)
                            .add(DwarfAttribute.DW_AT_name, DwarfForm.DW_FORM_strp);
            if (top != null) {
                /* No return type for void functions. */
                ab.add(DwarfAttribute.DW_AT_type, DwarfForm.DW_FORM_ref4);
            }
            return ab.getAttributes();
        });
        /* No return type for void functions. */
        typeRef.setTarget(top);
    }

    public InlinableSubprogram withName(String name) {
        setEntryName(name);
        return this;
    }

    /**
     * Stores the declaration file and line in the inherited fields that the DW_AT_decl_file and
     * DW_AT_decl_line cases write.
     */
    public InlinableSubprogram setDeclFileAndLine(byte dwFile, byte dwLine) {
        this.declFile = dwFile;
        this.declLine = dwLine;
        return this;
    }

    public InlinableSubprogram setFrameBase(ExprBuilder builder) {
        frameBase = builder;
        return this;
    }

    public InlinableSubprogram setPrototyped(boolean prototyped) {
        this.prototyped = prototyped;
        return this;
    }

    public InlinableSubprogram setLinkageName(String linkageName) {
        this.linkageName = linkageName;
        return this;
    }

    @Override
    protected void writeAttribute(AbbrevAttribute a, WriteContext c) {
        // Each case writes one attribute from this entry's state; which cases run is decided by
        // the attributes in the abbrev the constructor chose.
        switch (a.attribute) {
            case DW_AT_inline:
                a.form.write(c.out, DwarfInline.DW_INL_inlined.getValue());
                break;
            case DW_AT_name:
                writeName(c, a, c.strings);
                break;
            case DW_AT_decl_file:
                a.form.write(c.out, declFile);
                break;
            case DW_AT_decl_line:
                a.form.write(c.out, declLine);
                break;
            case DW_AT_frame_base:
                a.form.write(c.out, frameBase.toByteArray());
                break;
            case DW_AT_sibling:
                // The sibling's offset is not written here: a DieRef records this position and its
                // target, and a zero placeholder fills the slot.
                c.refs.add(new DieRef(c.out.pos(), sibling));
                a.form.write(c.out, 0);
                break;
            case DW_AT_prototyped:
                // Written from the flag set by setPrototyped, which is false by default.
                a.form.write(c.out, prototyped);
                break;
            case DW_AT_type:
                /* No return type for void functions. */
                typeRef.writeRef(c.out, a, c.refs);
                break;
            case DW_AT_linkage_name:
                // Like the name, the linkage name goes through the string table passed in
                // c.strings.
                writeStringAttr(c, a, c.strings, linkageName);
                break;
            default:
                // With assertions disabled, an unlisted attribute writes nothing.
                assert false : "unsupported attribute type: " + a.attribute;
                break;
        }
    }

    @Override
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_inline:
                return DwarfInline.DW_INL_inlined.getValue();
            case DW_AT_frame_base:
                return frameBase;
            case DW_AT_prototyped:
                return prototyped;
            case DW_AT_linkage_name:
                return linkageName;
            default:
                return super.attributeValue(attr);
        }
    }
}
