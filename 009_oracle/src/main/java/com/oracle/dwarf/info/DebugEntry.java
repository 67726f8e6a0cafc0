/*
 * Base of every debug-info entry. Each entry owns a tag, an abbreviation shared with like entries,
 * a tree of children and optional sibling links, and serializes itself into the unit's output.
 * Subclasses pick their abbreviation in the constructor through withAbbrev or withAbbrevKey, then
 * supply writeAttribute and attributeValue for the attributes it lists. writeTo records the
 * entry's offset, writes its abbreviation code and attributes in abbreviation order, then its
 * children depth-first; references to entries not yet written become DieRef placeholders for later
 * patching. Iterating an entry pairs each abbreviation attribute with its current value from
 * attributeValue.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.section.AbbrevSection;
import com.oracle.dwarf.section.DebugInfoSection;
import com.oracle.dwarf.section.DebugInfoSection.DieRef;
import com.oracle.dwarf.section.DebugSections;
import com.oracle.dwarf.sections.DwarfSectionName;
import com.oracle.dwarf.section.RelocationContext;
import com.oracle.objectfile.StringTable;
import com.oracle.objectfile.io.OutputAssembler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

public abstract class DebugEntry implements Iterable<DebugEntry.Attribute> {

    @Override
    public Iterator<DebugEntry.Attribute> iterator() {
        return this.attributeIterator();
    }

    /**
     * Values are not captured here: each Attribute calls attributeValue when getValue is asked, so
     * it reflects the entry's current state.
     */
    Iterator<DebugEntry.Attribute> attributeIterator() {
        return new Iterator<DebugEntry.Attribute>() {
            // Read at iterator creation, so the entry must already have its abbreviation.
            final Iterator<AbbrevSection.AbbrevAttribute> attributes = DebugEntry.this.abbrev.attributes.iterator();

            @Override
            public boolean hasNext() {
                return this.attributes.hasNext();
            }

            public DebugEntry.Attribute nextAttribute() {
                AbbrevSection.AbbrevAttribute abbrevAttr = this.attributes.next();
                return new DebugEntry.Attribute(abbrevAttr.attribute) {
                    @Override
                    public DwarfForm getForm() {
                        return abbrevAttr.form;
                    }

                    @Override
                    public DwarfAttribute getAttr() {
                        return abbrevAttr.attribute;
                    }

                    @Override
                    public Object getValue() {
                        return DebugEntry.this.attributeValue(this.getAttr());
                    }
                };
            }

            @Override
            public DebugEntry.Attribute next() {
                return this.nextAttribute();
            }
        };
    }

    public abstract class Attribute {
        final DwarfAttribute attrName;

        public abstract DwarfForm getForm();

        public abstract DwarfAttribute getAttr();

        public abstract Object getValue();

        public Attribute(DwarfAttribute attrName) {
            this.attrName = attrName;
        }

        @Override
        public String toString() {
            // Formats as <attribute,form,value>. Strp values print as strings, numbers print in
            // hex with a prefix (for example, 255 prints as 0xff), and anything else uses its
            // toString.
            StringBuilder builder = new StringBuilder("<").append(attrName).append(',').append(this.getForm()).append(',');
            if (this.getForm() == DwarfForm.DW_FORM_strp) {
                assert this.getValue() instanceof String;
                builder.append("string :").append((String) this.getValue());
            } else if (this.getValue() instanceof Number) {
                builder.append(String.format("%#x", this.getValue()));
            } else {
                builder.append(this.getValue());
            }
            return builder.append('>').toString();
        }

        public boolean isSibling() {
            return attrName == DwarfAttribute.DW_AT_sibling;
        }

        /**
         * Only valid on the sibling attribute, whose value must be a boxed Long such as the base
         * siblingOffset field.
         */
        public long siblingOffset() {
            assert this.isSibling();
            assert this.getValue() instanceof Long;
            return (long) this.getValue();
        }
    }

    /**
     * An attribute whose form and value are fixed at construction rather than read from the entry.
     */
    public class ValueAttr extends Attribute {
        final DwarfForm form;
        final Object value;

        @Override
        public DwarfForm getForm() {
            return form;
        }

        @Override
        public DwarfAttribute getAttr() {
            return attrName;
        }

        @Override
        public Object getValue() {
            return value;
        }

        ValueAttr(DwarfAttribute attr, DwarfForm form, Object value) {
            super(attr);
            this.form = form;
            this.value = value;
        }
    }

    private final DwarfTag tag;
    private final DebugInfoSection section;
    /**
     * Assigned once by withAbbrevKey; linkSiblings may replace it with a variant carrying
     * DW_AT_sibling.
     */
    private AbbrevSection.Abbrev abbrev;

    /**
     * Starts as the shared immutable empty list and is swapped for an ArrayList on the first
     * addChild.
     */
    private List<DebugEntry> children = Collections.emptyList();
    protected DebugEntry sibling;
    /**
     * -1 until writeTo records the entry's position in the output; references resolve through this
     * value.
     */
    protected long offset = -1;
    /**
     * -1 means no sibling offset; findByOffset returns null for it.
     */
    protected long siblingOffset = -1;
    /**
     * Java bytes, so file and line numbers above 127 can't be held.
     */
    protected byte declFile;
    protected byte declLine;

    private String name;

    protected void setEntryName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected void writeName(WriteContext ctx, AbbrevSection.AbbrevAttribute attr, StringTable table) {
        this.writeStringAttr(ctx, attr, table, name);
    }

    protected void writeStringAttr(WriteContext ctx, AbbrevSection.AbbrevAttribute attr, StringTable table, String value) {
        assert table != null;
        // strp writes the string-table index. When the owner records debug relocations, it also
        // adds a relocation on that field against the string section, placed by stepping back over
        // the bytes just written and popping afterwards. Any other form must be DW_FORM_string,
        // which is written inline.
        if (attr.form == DwarfForm.DW_FORM_strp) {
            int offset = attr.form.write(ctx.out, table.indexFor(value));
            if (section.getOwner().shouldRecordDebugRelocations()) {
                ctx.out.pushSkip(-offset);
                ctx.relocs.addRelocation(ctx.out.getBuffer(), section.getElement(), ctx.out.pos(), offset, DwarfSectionName.DEBUG_STR, false);
                ctx.out.pop();
            }
        } else {
            assert attr.form == DwarfForm.DW_FORM_string;
            attr.form.write(ctx.out, value);
        }
    }

    class TypeRef<T extends DebugEntry> {
        /**
         * -1 means the target's offset is not yet known; setTarget resets it so a new target is
         * resolved afresh.
         */
        private long refOffset = -1;
        private T target = null;

        /**
         * Evaluated at construction while target is still null, so it starts true.
         */
        private boolean targetNull = target == null;

        public void setTarget(T target) {
            this.target = target;
            this.targetNull = target==null;
            this.refOffset = -1;
        }

        public T getTarget() {
            // Falls back to an offset lookup in the unit's root entry only when no target object
            // is held but the target was not recorded as null.
            if (target == null && !targetNull) {
                return (T) DebugEntry.this.getSection().getDie().findByOffset(refOffset);
            } else {
                return target;
            }
        }

        void writeRef(OutputAssembler assembler, AbbrevSection.AbbrevAttribute attr, List<DieRef> refs) {
            // Offset 0 is treated as an unset reference; checked only under assertions.
            assert (refOffset != 0) : "ref is written where no ref was set";
            if (refOffset == -1) {
                // Caches the target's offset once it has been written, so a target emitted earlier
                // is referenced directly.
                refOffset = target.getOffset();
            }
            if (refOffset == -1) {
                // target not written yet: write a placeholder and record it for later patching
                refs.add(new DieRef(assembler.pos(), target));
                attr.form.write(assembler, 0);
            } else {
                attr.form.write(assembler, refOffset);
            }
        }
    }

    /**
     * Used by subclasses that write DW_AT_type; each entry gets its own instance.
     */
    protected TypeRef<TypeDie> typeRef = new TypeRef<>();

    protected DebugEntry(DwarfTag tag, DebugInfoSection section) {
        this.tag = tag;
        this.section = section;
    }

    protected final DebugEntry withAbbrev(boolean hasChildren, Supplier<List<AbbrevSection.AbbrevAttribute>> supplier) {
        // Keys by runtime class, so all instances of a subclass share an abbreviation.
        this.withAbbrevKey(getClass(), hasChildren, supplier);
        return this;
    }

    /**
     * Entries with equal keys share one abbreviation. The supplier runs only when none exists, so
     * hasChildren and the attribute list come from whichever entry creates it first. The assertion
     * allows only one call per entry.
     */
    protected final DebugEntry withAbbrevKey(Object key, boolean hasChildren, Supplier<List<AbbrevSection.AbbrevAttribute>> supplier) {
        assert abbrev == null;
        abbrev = section.getAbbrevSection().findAbbrev(key);
        if (abbrev == null) {
            abbrev = section.getAbbrevSection().createAbbrev(key, tag, hasChildren, supplier.get());
        }
        return this;
    }

    public AbbrevSection.Abbrev getAbbrev() {
        return abbrev;
    }

    public final DebugInfoSection.CompilationUnit getSection() {
        return section.getUnit();
    }

    public final DebugEntry getSibling() {
        if (this.sibling != null) {
            return this.sibling;
        }
        // Caches the lookup; while siblingOffset is still -1 this yields null and the next call
        // searches again.
        this.sibling = this.getSection().getDie().findByOffset(this.siblingOffset);
        return this.sibling;
    }

    public List<DebugEntry> getChildren() {
        // The shared empty list is returned as is; a real list is wrapped so callers can't modify
        // it.
        if (children == Collections.EMPTY_LIST) {
            return children;
        }
        return Collections.unmodifiableList(children);
    }

    public void addChild(DebugEntry child) {
        if (children == Collections.EMPTY_LIST) {
            this.children = new ArrayList<>();
        }
        this.children.add(child);
    }

    public void addChildren(List<? extends DebugEntry> list) {
        for (DebugEntry child : list) {
            addChild(child);
        }
    }

    /**
     * Depth-first search of this subtree. It returns the first entry whose recorded offset
     * matches, or null; -1 never matches.
     */
    public DebugEntry findByOffset(long offset) {
        if (offset == -1) {
            return null;
        }
        if (offset == this.offset) {
            return this;
        }
        for (DebugEntry child : children) {
            DebugEntry found = child.findByOffset(offset);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public long getOffset() {
        return this.offset;
    }

    /**
     * Each child that has children and is followed by another child gets a sibling-attribute
     * abbreviation and a pointer to the next child; the last child and childless ones get none.
     * For children A (with children), B, C (with children), only A links to B. The pass then
     * recurses into every child.
     */
    protected final void linkSiblings(AbbrevSection abbrevSection) {
        DebugEntry prev = null;
        for (DebugEntry child : children) {
            if (prev != null && !prev.children.isEmpty()) {
                prev.abbrev = abbrevSection.withSiblingAttribute(prev.abbrev);
                prev.sibling = child;
            }
            prev = child;
        }
        for (DebugEntry child : children) {
            child.linkSiblings(abbrevSection);
        }
    }

    static class WriteContext {
        final OutputAssembler out;
        final List<DieRef> refs;
        final RelocationContext relocs;
        final StringTable strings;
        final DebugSections sections;

        WriteContext(OutputAssembler out, List<DieRef> refs, RelocationContext relocs, StringTable strings, DebugSections sections) {
            this.out = out;
            this.refs = refs;
            this.relocs = relocs;
            this.strings = strings;
            this.sections = sections;
        }
    }

    protected final void writeTo(WriteContext ctx) {
        // The null entry writes a lone zero code, which ends a sibling chain.
        if (this == NullDie.NULL_DIE) {
            ctx.out.writeLEB128(0);
            return;
        }
        // Recorded before any bytes, so references to this entry point at its abbreviation code.
        this.offset = ctx.out.pos();
        ctx.out.writeLEB128(abbrev.code);
        for (AbbrevSection.AbbrevAttribute attr : abbrev.attributes) {
            this.writeAttribute(attr, ctx);
        }
        for (int i = 0; i < children.size(); i++) {
            DebugEntry child = children.get(i);
            child.writeTo(ctx);
            // Cross-checks the links set by linkSiblings against the tree: only children that have
            // children and are not last may carry a sibling.
            assert (child.checkSibling(!child.children.isEmpty() && i != children.size() - 1));
            assert (child.sibling != null || child.children.isEmpty() || child == children.get(children.size() - 1)) : "sibling must be present if nested children are written";
        }
        // A zero code closes the child list of any abbreviation marked as having children, even
        // when no child was added.
        if (abbrev.hasChildren) {
            ctx.out.writeLEB128(0);
        }
    }

    /**
     * Always returns true so it can run inside an assert; its own assertions carry the checks.
     */
    private boolean checkSibling(boolean expected) {
        boolean hasSibling = false;
        for (AbbrevSection.AbbrevAttribute attr : abbrev.attributes) {
            hasSibling |= (attr.attribute == DwarfAttribute.DW_AT_sibling);
        }
        assert (hasSibling == (sibling != null)) : "sibling attribute and sibling pointer not consistent";
        assert (hasSibling == expected) : "sibling attribute not consistent with tree structure";
        return true;
    }

    protected boolean hasSiblingAttr() {
        for (Attribute attr : this) {
            if (attr.isSibling()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers should check hasSiblingAttr first, since with no sibling attribute this throws
     * IllegalStateException.
     */
    protected long findSiblingOffset() {
        for (Attribute attr : this) {
            if (attr.isSibling()) {
                return attr.siblingOffset();
            }
        }
        throw new IllegalStateException("should not be reached");
    }

    /**
     * Shared fallback for subclasses; DW_AT_type yields the TypeRef itself. An unlisted attribute
     * fails the assertion, or returns null when assertions are off.
     */
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_name: {
                return this.getName();
            }
            case DW_AT_decl_file: {
                return declFile;
            }
            case DW_AT_decl_line: {
                return declLine;
            }
            case DW_AT_type: {
                return typeRef;
            }
            case DW_AT_sibling: {
                return siblingOffset;
            }
            default:
                assert (false) : "unsupported attribute type: " + attr;
        }
        return null;
    }

    protected abstract void writeAttribute(AbbrevSection.AbbrevAttribute attr, WriteContext ctx);

}
