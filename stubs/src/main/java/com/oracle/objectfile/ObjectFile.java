// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.objectfile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        MACH_O,
        PECOFF
    }

    /** The format of the object files of the system the builder runs on. */
    public static Format getNativeFormat() {
        String os = System.getProperty("os.name");
        return os.startsWith("Windows") ? Format.PECOFF : os.startsWith("Mac") ? Format.MACH_O : Format.ELF;
    }
    /** A section, whose content its implementation decides. */
    public static class Section extends Element {
        private final BasicProgbitsSectionImpl impl;
        /** Whether the section is loaded with the image, and may be written or run there. */
        private final boolean loadable;
        private final boolean writable;
        private final boolean executable;

        public Section(String name, ObjectFile owner, BasicProgbitsSectionImpl impl) {
            this(name, owner, impl, false, false, false);
        }

        Section(String name, ObjectFile owner, BasicProgbitsSectionImpl impl, boolean loadable, boolean writable, boolean executable) {
            super(name, owner);
            this.impl = impl;
            this.loadable = loadable;
            this.writable = writable;
            this.executable = executable;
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
        // Only the symbol's name and its element are kept here; the offset, size and code and
        // global flags are dropped, and write puts no symbol table in the file, whereas the
        // library's object file records each defined symbol with them and writes it out.
        symbols.put(name, element);
    }

    /**
     * Returns null in this stub, whereas the library's object file gives its page size.
     */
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

    /** Adds a section that is loaded with the image; its alignment is the writer's. */
    public ObjectFile.Section newProgbitsSection(String name, Object alignment, boolean writable, boolean executable, ProgbitsSectionImpl impl) {
        // The alignment argument is ignored in this stub: write aligns every loaded section to 16
        // bytes, whereas the library's object file aligns the section as asked.
        Section section = new Section(name, this, (BasicProgbitsSectionImpl) impl, true, writable, executable);
        section.impl.setElement(section);
        sections.put(name, section);
        return section;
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

    /**
     * Lays the sections out, each decision after the decisions it waits for: a section's content,
     * its size, and its address (the loaded sections one after another from 0, the others at 0).
     * Then writes them as a relocatable ELF object for the architecture.
     */
    public void write(Path path, jdk.vm.ci.code.Architecture arch) throws IOException {
        // This stub always writes a relocatable ELF object, whatever getFormat gives, with no
        // symbol table and no relocations; the library's object file writes the format it was made
        // for, in that format's own layout.
        Map<Element, LayoutDecisionMap> decisions = new HashMap<>();
        Map<LayoutDecision, Section> open = new LinkedHashMap<>();
        for (Section section : sections.values()) {
            decisions.put(section, new LayoutDecisionMap());
            for (LayoutDecision.Kind kind : LayoutDecision.Kind.values()) {
                open.put(decisions.get(section).getDecision(kind), section);
            }
        }
        Set<BuildDependency> dependencies = new HashSet<>();
        for (Section section : sections.values()) {
            dependencies.addAll(section.impl.getDependencies(decisions));
        }
        int address = 0;
        while (!open.isEmpty()) {
            LayoutDecision next = open.keySet().stream().filter(d -> dependencies.stream().noneMatch(dep -> dep.leading == d && !dep.trailing.taken)).findFirst().orElseThrow(
                            () -> new IllegalStateException("the layout decisions of " + path + " wait for each other"));
            Section section = open.remove(next);
            switch (next.getKind()) {
                case CONTENT -> next.value = section.impl.getOrDecideContent(decisions, null);
                case SIZE -> next.value = section.impl.getOrDecideSize(decisions, -1);
                case VADDR -> {
                    next.value = section.loadable ? address : 0;
                    address += section.loadable ? align((Integer) decisions.get(section).getDecidedValue(LayoutDecision.Kind.SIZE), ELF_LOADED_ALIGNMENT) : 0;
                }
            }
            next.taken = true;
        }

        List<Section> all = getSections();
        byte[][] contents = new byte[all.size()][];
        for (int i = 0; i < all.size(); i++) {
            contents[i] = (byte[]) decisions.get(all.get(i)).getDecidedValue(LayoutDecision.Kind.CONTENT);
        }
        StringBuilder names = new StringBuilder("\0");
        int[] nameOffsets = new int[all.size() + 1];
        int[] offsets = new int[all.size()];
        int offset = ELF_HEADER_SIZE;
        for (int i = 0; i < all.size(); i++) {
            nameOffsets[i] = names.length();
            names.append(all.get(i).getName()).append('\0');
            offset = align(offset, all.get(i).loadable ? ELF_LOADED_ALIGNMENT : 1);
            offsets[i] = offset;
            offset += contents[i].length;
        }
        nameOffsets[all.size()] = names.length();
        names.append(".shstrtab\0");
        byte[] nameBytes = names.toString().getBytes(StandardCharsets.UTF_8);
        int namesOffset = offset;
        int headersOffset = align(namesOffset + nameBytes.length, 8);
        ByteBuffer out = ByteBuffer.allocate(headersOffset + (all.size() + 2) * ELF_SECTION_HEADER_SIZE).order(byteOrder);
        out.put(new byte[]{0x7f, 'E', 'L', 'F', 2, (byte) (byteOrder == ByteOrder.LITTLE_ENDIAN ? 1 : 2), 1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        out.putShort((short) 1).putShort((short) elfMachine(arch)).putInt(1).putLong(0).putLong(0).putLong(headersOffset).putInt(0);
        out.putShort((short) ELF_HEADER_SIZE).putShort((short) 0).putShort((short) 0).putShort((short) ELF_SECTION_HEADER_SIZE).putShort((short) (all.size() + 2)).putShort((short) (all.size() + 1));
        for (int i = 0; i < all.size(); i++) {
            out.put(offsets[i], contents[i]);
        }
        out.put(namesOffset, nameBytes);
        out.position(headersOffset + ELF_SECTION_HEADER_SIZE);
        for (int i = 0; i < all.size(); i++) {
            Section section = all.get(i);
            long flags = (section.loadable ? 2 : 0) | (section.writable ? 1 : 0) | (section.executable ? 4 : 0);
            out.putInt(nameOffsets[i]).putInt(1).putLong(flags).putLong((Integer) decisions.get(section).getDecidedValue(LayoutDecision.Kind.VADDR));
            out.putLong(offsets[i]).putLong(contents[i].length).putInt(0).putInt(0).putLong(section.loadable ? ELF_LOADED_ALIGNMENT : 1).putLong(0);
        }
        out.putInt(nameOffsets[all.size()]).putInt(3).putLong(0).putLong(0).putLong(namesOffset).putLong(nameBytes.length).putInt(0).putInt(0).putLong(1).putLong(0);
        Files.write(path, out.array());
    }

    private static final int ELF_HEADER_SIZE = 64;
    private static final int ELF_SECTION_HEADER_SIZE = 64;
    private static final int ELF_LOADED_ALIGNMENT = 16;

    private static int align(int value, int alignment) {
        return (value + alignment - 1) / alignment * alignment;
    }

    private static int elfMachine(jdk.vm.ci.code.Architecture arch) {
        return switch (arch.getName()) {
            case "AMD64" -> 62;
            case "aarch64" -> 183;
            case "riscv64" -> 243;
            default -> throw new IllegalArgumentException("no ELF machine for " + arch.getName());
        };
    }
}
