/*
 * Builds and serializes the DWARF abbreviation table for the .debug_abbrev section. createAbbrev
 * gives each entry the next free code and indexes it both by that code and by a caller-supplied
 * key, so findAbbrev can return a shape that was already made. withSiblingAttribute derives at
 * most one variant per original entry, and that variant also carries a DW_AT_sibling reference.
 * getOrDecideContent then writes every registered entry in the standard encoding and closes the
 * table with its terminator.
 */
package com.oracle.dwarf.section;

import com.oracle.dwarf.sections.DwarfSectionName;
import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.io.AssemblyBuffer;
import com.oracle.objectfile.io.OutputAssembler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AbbrevSection extends DebugSection {
    static final byte CHILDREN_NO = 0x00;
    static final byte CHILDREN_YES = 0x01;

    /**
     * Codes must be unique, and addAbbrev asserts that no code is registered twice. Entries are
     * written in this map's iteration order.
     */
    private Map<Integer, Abbrev> abbrevsByCode = new HashMap<>();
    /**
     * Keys are compared with equals and hashCode. withSiblingAttribute uses the original Abbrev
     * object itself as the key.
     */
    private Map<Object, Abbrev> abbrevsByKey = new HashMap<>();
    /**
     * Highest code seen so far. createAbbrev hands out maxCode + 1, so codes created only through
     * it run 1, 2, 3 and so on and never use 0, which ends the table.
     */
    private int maxCode = 0;
    private RelocationContext context;

    public Map<Integer, Abbrev> getAbbrevs() {
        return Collections.unmodifiableMap(abbrevsByCode);
    }

    public static final class Abbrev {
        public final int code;
        public final DwarfTag tag;
        public final boolean hasChildren;
        public final List<AbbrevAttribute> attributes;

        private Abbrev(int code, DwarfTag tag, boolean hasChildren,
                       List<AbbrevAttribute> attributes) {
            this.code = code;
            this.tag = tag;
            this.hasChildren = hasChildren;
            this.attributes = attributes;
        }

        /**
         * True when any attribute is DW_AT_sibling, whatever its form.
         */
        public boolean hasSibling() {
            return attributes.stream().filter(a -> a.attribute == DwarfAttribute.DW_AT_sibling).findAny().isPresent();
        }

        @Override
        public String toString() {
            // The format ends with %n, so each description ends with a line separator.
            return String.format("Abbrev(%s,[%s])%n", tag.name(),
                    attributes.stream().map(a -> a.attribute.name()).collect(Collectors.joining(", ")));
        }
    }

    public static class AbbrevAttribute {
        public final DwarfAttribute attribute;
        public final DwarfForm form;

        public AbbrevAttribute(DwarfAttribute attribute, DwarfForm form) {
            this.attribute = attribute;
            this.form = form;
        }

        public static AbbrevAttribute of(DwarfAttribute attribute, DwarfForm form) {
            return new AbbrevAttribute(attribute, form);
        }

        public static class AttributeBuilder {
            private final ArrayList<AbbrevAttribute> attributes = new ArrayList<>();

            public AttributeBuilder add(DwarfAttribute attribute, DwarfForm form) {
                attributes.add(new AbbrevAttribute(attribute, form));
                return this;
            }

            /**
             * Returns the builder's own list rather than a copy, so later add calls also change a
             * list already handed out.
             */
            public List<AbbrevAttribute> getAttributes() {
                return attributes;
            }

        }
    }

    public AbbrevSection(ObjectFile file, RelocationContext context) {
        super(file, DwarfSectionName.DEBUG_ABBREV);
        this.context = context;
    }

    public void addAbbrev(Abbrev abbrev) {
        // put returns the entry it replaced, so a non-null result means the code was already
        // taken.
        Abbrev previous = abbrevsByCode.put(abbrev.code, abbrev);
        assert previous == null;
        // Keeps maxCode at the maximum even when an Abbrev with a larger explicit code is added
        // directly.
        maxCode = Integer.max(maxCode, abbrev.code);
    }

    public Abbrev findAbbrev(Object key) {
        return abbrevsByKey.get(key);
    }

    public Abbrev createAbbrev(Object key, DwarfTag tag, boolean hasChildren,
                               List<AbbrevAttribute> attributes) {
        // For example, with codes 1 to 4 already registered, the new entry gets code 5.
        Abbrev newAbbrev = new Abbrev(maxCode + 1, tag, hasChildren,
                attributes);
        addAbbrev(newAbbrev);
        // Each key may create only one Abbrev, so callers check findAbbrev first.
        Abbrev previous = abbrevsByKey.put(key, newAbbrev);
        assert previous == null;
        return newAbbrev;
    }

    public Abbrev getAbbrevByCode(long codeLong) {
        // Codes arrive as long values, and the assert checks that narrowing to int lost nothing.
        int code = (int) codeLong;
        assert code == codeLong;
        return abbrevsByCode.get(code);
    }

    /**
     * Returns the variant of original that also ends with a DW_AT_sibling attribute in
     * DW_FORM_ref4. If that variant was already made for this original, it is reused.
     */
    public Abbrev withSiblingAttribute(Abbrev original) {
        assert getAbbrevByCode(original.code) == original :
                "Abbrev is not maintained by this AbbrevSectionImpl";
        assert !original.hasSibling() : "Abbrev is already a sibling variant";
        Abbrev result = findAbbrev(original);
        if (result != null) {
            return result;
        }
        // The attributes are copied so that the original's own list stays unchanged.
        ArrayList<AbbrevAttribute> attributes = new ArrayList<>(original.attributes);
        attributes.add(AbbrevAttribute.of(DwarfAttribute.DW_AT_sibling, DwarfForm.DW_FORM_ref4));
        // The variant is keyed by original, so the next call for the same original finds it
        // through findAbbrev. The variant gets a fresh code.
        return createAbbrev(original, original.tag, original.hasChildren,
                attributes);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("abbrev\n");
        for (Abbrev abbrev : abbrevsByCode.values()) {
            builder.append("decl <").append(abbrev.code)
                    .append(',').append(abbrev.tag).append(",children:")
                    .append(abbrev.hasChildren).append("> {");
            for (AbbrevAttribute a : abbrev.attributes) {
                builder.append('(').append(a.attribute).append(',')
                        .append(a.form).append("),");
            }
            // Drops the last character appended, which is the comma after the final pair when the
            // entry has attributes.
            builder.deleteCharAt(builder.length() - 1).append("}\n");
        }
        return builder.toString();
    }

    @Override
    public Set<BuildDependency> getDependencies(Map<ObjectFile.Element, LayoutDecisionMap> decisions) {
        return defaultDependencies(decisions, context);
    }

    @Override
    public byte[] getOrDecideContent(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
        OutputAssembler out = AssemblyBuffer.createOutputAssembler(getOwner().getByteOrder());
        // Each entry is written as its code, tag and children flag, then its attribute/form pairs,
        // closed by a 0,0 pair.
        for (Abbrev a : abbrevsByCode.values()) {
            out.writeLEB128(a.code);
            out.writeLEB128(a.tag.getValue());
            out.writeByte(a.hasChildren ? CHILDREN_YES : CHILDREN_NO);
            for (AbbrevAttribute attr : a.attributes) {
                out.writeLEB128(attr.attribute.getValue());
                out.writeLEB128(attr.form.getValue());
            }
            out.writeLEB128(0);
            out.writeLEB128(0);
        }
        // A zero code after the last entry marks the end of the table.
        out.writeLEB128(0);
        setContent(out.getBlob());
        return getContent();
    }

}
