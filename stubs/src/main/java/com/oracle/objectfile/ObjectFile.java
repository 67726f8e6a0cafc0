// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.objectfile;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An object file being built: its format, byte order and named sections. */
public class ObjectFile {
    /** A named part of an object file. */
    public static class Element {
        private final String name;
        private final ObjectFile owner;

        public Element(String name, ObjectFile owner) {
            this.name = name;
            this.owner = owner;
        }

        public String getName() {
            return name;
        }

        public ObjectFile getOwner() {
            return owner;
        }
    }
    public enum Format {
        ELF,
        MACH_O
    }
    /** A section, whose content its implementation decides. */
    public static class Section extends Element {
        private final BasicProgbitsSectionImpl impl;

        public Section(String name, ObjectFile owner, BasicProgbitsSectionImpl impl) {
            super(name, owner);
            this.impl = impl;
        }

        public boolean isReferenceable() {
            return impl.isReferenceable();
        }
    }

    private final Format format;
    private final ByteOrder byteOrder;
    private final boolean recordDebugRelocations;
    private final Map<String, Section> sections = new LinkedHashMap<>();
    private final Map<String, Element> symbols = new LinkedHashMap<>();

    public ObjectFile(Format format, ByteOrder byteOrder, boolean recordDebugRelocations) {
        this.format = format;
        this.byteOrder = byteOrder;
        this.recordDebugRelocations = recordDebugRelocations;
    }

    public Format getFormat() {
        return format;
    }

    /** Addresses and words are 64 bits wide. */
    public int getWordSizeInBytes() {
        return Long.BYTES;
    }

    public boolean shouldRecordDebugRelocations() {
        return recordDebugRelocations;
    }

    public Element elementForName(String name) {
        return sections.get(name);
    }

    public List<Section> getSections() {
        return new ArrayList<>(sections.values());
    }

    /** Adds a non-loadable section whose content {@code impl} decides. */
    public Section newDebugSection(String name, BasicProgbitsSectionImpl impl) {
        Section section = new Section(name, this, impl);
        impl.setElement(section);
        sections.put(name, section);
        return section;
    }

    /** Defines the symbol {@code name} at {@code offset} of {@code element}. */
    public void createDefinedSymbol(String name, Element element, long offset, int size, boolean isCode, boolean isGlobal) {
        symbols.put(name, element);
    }

    public Object getPageSize() {
        return null;
    }

    public void createDefinedSymbol(String arg0, Object arg1, int arg2, int arg3, boolean arg4, boolean arg5, boolean arg6) {
    }

    /** The content of a section of program data. */
    public interface ProgbitsSectionImpl {
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    public ObjectFile.Section newProgbitsSection(Object arg0, Object arg1, boolean arg2, boolean arg3, Object arg4) {
        return null;
    }
    /** The usual order for a section: its size after its content, its address after its size. */
    public static HashSet<BuildDependency> defaultDependencies(Map<ObjectFile.Element,LayoutDecisionMap> arg0, ObjectFile.Section arg1) {
        HashSet<BuildDependency> deps = minimalDependencies(arg0, arg1);
        LayoutDecisionMap decisions = arg0.get(arg1);
        deps.add(BuildDependency.createOrGet(decisions.getDecision(LayoutDecision.Kind.VADDR), decisions.getDecision(LayoutDecision.Kind.SIZE)));
        return deps;
    }

    /** Only what every section needs: its size after its content. */
    public static HashSet<BuildDependency> minimalDependencies(Map<ObjectFile.Element,LayoutDecisionMap> arg0, ObjectFile.Section arg1) {
        HashSet<BuildDependency> deps = new HashSet<>();
        LayoutDecisionMap decisions = arg0.get(arg1);
        deps.add(BuildDependency.createOrGet(decisions.getDecision(LayoutDecision.Kind.SIZE), decisions.getDecision(LayoutDecision.Kind.CONTENT)));
        return deps;
    }
}
