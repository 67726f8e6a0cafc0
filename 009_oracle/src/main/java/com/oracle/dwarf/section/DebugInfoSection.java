/*
 * Generates a .debug_info section that holds one DWARF version 2 compilation unit with 8-byte
 * addresses, and owns the abbreviation, reference and string sections it feeds. Subclasses build
 * the unit's DIE tree in populate, after which finish fills in sibling information. String and
 * DieEntry values found among the tree's attributes supply the string and reference sections.
 * During layout, size and content come from encoding the unit against the already decided string
 * and reference contents. The size is computed once by a dry run and then checked against the real
 * output.
 */
package com.oracle.dwarf.section;

import com.oracle.dwarf.sections.DwarfSectionName;
import com.oracle.dwarf.RelocationRecorder;
import com.oracle.dwarf.expr.DieEntry;
import com.oracle.dwarf.info.CompileUnitDie;
import com.oracle.dwarf.info.DebugEntry;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecision;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.StringSectionImpl;
import com.oracle.objectfile.StringTable;
import com.oracle.objectfile.io.AssemblyBuffer;
import com.oracle.objectfile.io.InputDisassembler;
import com.oracle.objectfile.io.OutputAssembler;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

public abstract class DebugInfoSection extends DebugSection {
    /**
     * Shared with the abbreviation and reference sections, and used for the relocation that the
     * unit header records.
     */
    private final RelocationContext context;
    private final CompilationUnit unit;
    private final DebugLineSection lineSection;
    private final StringSectionImpl stringSection;
    private final AbbrevSection abbrevSection;
    private final RefSection refSection;

    /**
     * Debug strings are never loaded into memory, but other sections refer to them, so this
     * section is non-loadable and referenceable.
     */
    private static class StringSection extends StringSectionImpl {
        @Override
        public boolean isLoadable() {
            return false;
        }

        @Override
        public boolean isReferenceable() {
            return true;
        }

    }

    /**
     * -1 means the size is not yet computed. getOrDecideSize fills it in, and getOrDecideContent
     * compares it with the real output length.
     */
    private int cachedSize = -1;

    public DebugInfoSection(ObjectFile file, RelocationContext context, DebugLineSection lineSection) {
        super(file, DwarfSectionName.DEBUG_INFO);
        this.context = context;
        this.lineSection = lineSection;
        this.abbrevSection = new AbbrevSection(file, context);
        refSection = new RefSection(file, context);
        // The reference section draws on every DieEntry value found among the unit's attribute
        // values.
        refSection.addDieProvider(new TypedDieIterable<>(DieEntry.class));
        stringSection = new StringSection();
        // These iterables read unit only when they are iterated, so unit being assigned further
        // down works as long as iteration happens after construction.
        stringSection.addContentProvider(new TypedDieIterable<>(String.class));
        ObjectFile.Section elementForName = file.newDebugSection(DwarfSectionName.DEBUG_STR.getFormatDependentName(file.getFormat()),
                stringSection);
        // When relocations are recorded, a symbol at offset 0 of the string section gives them
        // something to refer to.
        if (getOwner().shouldRecordDebugRelocations()) {
            file.createDefinedSymbol(elementForName.getName(), elementForName,
                    0, 0, false, false);
        }
        // Version 2, 8-byte addresses, and a statement list offset of 0 into the line table.
        unit = new CompilationUnit(2, (byte) 8, new CompileUnitDie(this)
                .setStmtList(0));

    }

    public CompilationUnit getUnit() {
        return unit;
    }

    @Override
    public final void finish() {
        // Order matters here: populate must build the DIE tree before sibling information is
        // filled in over it.
        populate();
        unit.getDie().updateChildSiblings(abbrevSection);
    }

    protected abstract void populate();

    @Override
    public List<ObjectFile.Section> getElements() {
        List<ObjectFile.Section> result = new ArrayList<>();
        result.addAll(super.getElements());
        result.addAll(abbrevSection.getElements());
        result.addAll(refSection.getElements());
        return result;
    }

    public final class CompilationUnit implements Iterable<DebugEntry> {
        private final int version;
        private final byte addressSize;
        private final CompileUnitDie die;

        private CompilationUnit(int version, byte addressSize,
                                CompileUnitDie die) {
            this.version = version;
            this.addressSize = addressSize;
            this.die = die;
        }

        public DebugInfoSection getSection() {
            return DebugInfoSection.this;
        }

        @Override
        public String toString() {
            return new StringBuilder(String.format("version %d address size %d\n", version, addressSize)).append(die).toString();
        }

        public CompileUnitDie getDie() {
            return die;
        }

        /**
         * Dry run that encodes the unit into a scratch buffer with a throwaway RelocationRecorder
         * and a discarded reference list, so only the byte count is kept. Later patches overwrite
         * bytes in place, so they do not change this count.
         */
        public int computeSize(StringTable table, DebugSections sections) {
            OutputAssembler out = AssemblyBuffer.createOutputAssembler();
            RelocationRecorder rec = new RelocationRecorder();

            writeHeader(out, rec, 0);
            die.writeUnit(out, new ArrayList<>(), rec,
                    table, sections);
            return out.pos();
        }

        /**
         * Writes the 11-byte DWARF 32-bit unit header: a 4-byte length, a 2-byte version, a 4-byte
         * abbreviation offset and a 1-byte address size.
         */
        private void writeHeader(OutputAssembler out,
                                 RelocationContext context, int abbrevOffset) {
            out.write4Byte(0);   // unit length placeholder

            out.write2Byte((short) version);

            int abbrevOffsetSize = 4;
            // writeTruncatedLong keeps only the low 4 bytes of the offset.
            out.writeTruncatedLong(abbrevOffset, abbrevOffsetSize);
            if (getSection().getOwner().shouldRecordDebugRelocations()) {
                // Steps back over the 4 offset bytes so that out.pos() is the start of the field
                // when the relocation against .debug_abbrev is recorded. pop then returns to the
                // position after the field.
                out.pushSkip(-abbrevOffsetSize);
                context.addRelocation(out.getBuffer(),
                        getSection().getElement(),
                        out.pos(), abbrevOffsetSize, DwarfSectionName.DEBUG_ABBREV, false);
                out.pop();
            }

            out.writeByte(addressSize);
        }

        /**
         * Writes the header and the DIE tree, then goes back to fill in the unit length and every
         * recorded DIE reference. It leaves out positioned just after the unit.
         */
        public void write(OutputAssembler out, StringTable table, DebugSections sections, int abbrevOffset) {
            int headerPos = out.pos();
            // The DWARF unit length does not count its own 4 bytes, so it is measured from just
            // past the length field. For example, a header at 0 and an end at 100 give a length of
            // 96.
            int start = headerPos + 4;

            writeHeader(out, context, abbrevOffset);

            List<DieRef> refsToPatch = new ArrayList<>();
            // While the tree is written, refsToPatch collects each 4-byte slot that refers to
            // another DIE, because a target's offset may not be known until that target is
            // written.
            die.writeUnit(out, refsToPatch, context,
                    table, sections);
            int end = out.pos();
            int unitLength = end - start;
            out.seek(headerPos);
            out.write4Byte(unitLength);

            // fill in references to other DIEs now that their offsets are known
            for (DieRef patch : refsToPatch) {
                int refOffset = (int) patch.die.getOffset();
                out.seek(patch.patchPos);
                // The assert treats an offset of -1 as not valid.
                assert  refOffset != -1 : "Ref to other die has to be valid";
                out.write4Byte(refOffset);
            }
            // Returns to the end so that anything written next follows the unit instead of
            // overwriting patched data.
            out.seek(end);
        }

        @Override
        public Iterator<DebugEntry> iterator() {
            // depth-first walk over the unit's DIE tree
            return new Iterator<DebugEntry>() {
                // One-entry lookahead, filled by hasNext and cleared by next.
                DebugEntry pending;
                boolean done;
                // Stack of child iterators, where the top one is the level currently being walked.
                Deque<Iterator<DebugEntry>> stack = new ArrayDeque<>();

                {
                    // The walk starts with the root compile-unit DIE as its only entry.
                    stack.push(Collections.<DebugEntry>singletonList(getDie()).iterator());
                }

                // Returns the next entry in pre-order: a parent comes before its children. Pushing
                // a parent's children iterator makes them come before the parent's later siblings.
                // Sets done once every level is exhausted.
                private DebugEntry advance() {
                    assert pending == null;
                    while (!stack.isEmpty()) {
                        Iterator<DebugEntry> top = stack.peek();
                        if (!top.hasNext()) {
                            stack.pop();
                            continue;
                        }
                        DebugEntry topEntry = top.next();
                        // Empty child lists are not pushed, so the stack only holds levels that
                        // still have something to visit.
                        if (topEntry.getChildren().size() > 0) {
                            stack.push(topEntry.getChildren().iterator());
                        }
                        return topEntry;
                    }
                    done = true;
                    return null;

                }

                @Override
                public boolean hasNext() {
                    // The lookahead is computed only once per element, so repeated hasNext calls
                    // do not skip entries.
                    if (pending == null && !done) {
                        pending = advance();
                    }
                    return !done;
                }

                public DebugEntry nextEntry() {
                    if (!hasNext()) {
                        // Running past the end is reported with IllegalStateException.
                        throw new IllegalStateException();
                    }
                    DebugEntry pending = this.pending;
                    assert pending != null;
                    this.pending = null;
                    return pending;
                }

                @Override
                public DebugEntry next() {
                    return nextEntry();
                }
            };
        }
    }

    /**
     * A 4-byte slot at patchPos in the info output that must receive die's offset once write has
     * placed every DIE.
     */
    public static class DieRef {
        public final int patchPos;
        public final DebugEntry die;

        public DieRef(int patchPos, DebugEntry die) {
            this.patchPos = patchPos;
            this.die = die;
        }
    }

    public AbbrevSection getAbbrevSection() {
        return abbrevSection;
    }

    public StringSectionImpl getStringSection() {
        return stringSection;
    }

    public RefSection getRefSection() {
        return refSection;
    }


    /**
     * Lazily yields, in tree order, each attribute value of every DIE in the unit that is an
     * instance of type, cast to that type.
     */
    final class TypedDieIterable<T> implements Iterable<T> {
        private final Class<T> type;

        TypedDieIterable(Class<T> type) {
            assert type != null;
            this.type = type;
        }

        @Override
        public Iterator<T> iterator() {
            return StreamSupport.stream(unit.spliterator(), false).
                    flatMap(
                            (DebugEntry entry) -> StreamSupport.stream(entry.spliterator(), false))
                    .map(attribute -> attribute.getValue())
                    .filter((Object v) -> type.isAssignableFrom(v.getClass()))
                    .map(type::cast).iterator();

        }
    }

    @Override
    public Set<BuildDependency> getDependencies(Map<ObjectFile.Element, LayoutDecisionMap> decisions) {
        Set<BuildDependency> prevDeps = minimalDependencies(decisions, context);
        // mySize holds this section's CONTENT decision and myVaddr holds its SIZE decision.
        LayoutDecision mySize = decisions.get(getElement()).getDecision(
                LayoutDecision.Kind.CONTENT);
        LayoutDecision myVaddr = decisions.get(getElement()).getDecision(
                LayoutDecision.Kind.SIZE);
        LayoutDecision strCont = decisions.get(getStringSection().getElement()).getDecision(LayoutDecision.Kind.CONTENT);
        LayoutDecision rodataSz = decisions.get(getStringSection().getElement()).getDecision(LayoutDecision.Kind.VADDR);
        // This section's CONTENT waits on the string section's CONTENT and VADDR, the abbreviation
        // and line sections' VADDR, and the reference section's CONTENT. Its SIZE waits on the
        // string and reference sections' CONTENT.
        prevDeps.add(BuildDependency.createOrGet(mySize, strCont));
        prevDeps.add(BuildDependency.createOrGet(myVaddr, strCont));
        prevDeps.add(BuildDependency.createOrGet(mySize, rodataSz));
        prevDeps.add(BuildDependency.createOrGet(mySize, decisions.get(getAbbrevSection().getElement()).getDecision(LayoutDecision.Kind.VADDR)));
        prevDeps.add(BuildDependency.createOrGet(mySize, decisions.get(this.lineSection.getElement()).getDecision(LayoutDecision.Kind.VADDR)));

        LayoutDecision theRefSize = decisions.get(getRefSection().getElement()).getDecision(LayoutDecision.Kind.CONTENT);
        prevDeps.add(BuildDependency.createOrGet(mySize, theRefSize));
        prevDeps.add(BuildDependency.createOrGet(myVaddr, theRefSize));

        return prevDeps;
    }

    private byte[] emit(StringTable table, DebugSections sections) {
        OutputAssembler out = AssemblyBuffer.createOutputAssembler(getOwner().getByteOrder());
        // The unit header's abbreviation offset is always written as 0 here. When relocations are
        // recorded, one against .debug_abbrev is added at that field.
        int abbrevIndex = 0;
        unit.write(out, table, sections, abbrevIndex);
        return out.getBlob();
    }

    @Override
    public int getOrDecideSize(Map<ObjectFile.Element, LayoutDecisionMap> decisions, int sizeHint) {
        // The size is computed on the first call only. The string and reference contents must
        // already be decided, because the encoding reads both.
        if (cachedSize == -1) {
            byte[] strings = (byte[]) decisions.get(getStringSection().getElement()).getDecidedValue(LayoutDecision.Kind.CONTENT);
            StringTable table = new StringTable(strings);
            byte[] refs = (byte[]) decisions.get(getRefSection().getElement()).getDecidedValue(LayoutDecision.Kind.CONTENT);
            InputDisassembler refsIn = (AssemblyBuffer.createInputDisassembler(ByteBuffer.wrap(refs).order(getOwner().getByteOrder())));
            // Wraps the decided reference bytes, in the object file's byte order, so that the DIE
            // writer can read them.
            DebugSections sections = new DebugSections(refsIn, refs.length);
            cachedSize = unit.computeSize(table, sections);
        }
        return cachedSize;
    }

    @Override
    public int getMemSize(Map<ObjectFile.Element, LayoutDecisionMap> decisions) {
        return getOrDecideSize(decisions, -1);
    }

    @Override
    public byte[] getOrDecideContent(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
        byte[] strings = (byte[]) alreadyDecided.get(getStringSection().getElement()).getDecidedValue(LayoutDecision.Kind.CONTENT);
        StringTable table = new StringTable(strings);
        byte[] refs = (byte[]) alreadyDecided.get(getRefSection().getElement()).getDecidedValue(LayoutDecision.Kind.CONTENT);
        InputDisassembler refsIn = (AssemblyBuffer.createInputDisassembler(ByteBuffer.wrap(refs).order(getOwner().getByteOrder())));
        DebugSections sections = new DebugSections(refsIn, refs.length);
        byte[] content = emit(table,
                sections);
        // If the size was computed earlier, the real content must have exactly that length,
        // because layout was decided from it. A mismatch throws.
        if(cachedSize != -1) {
            if(cachedSize != content.length) {
                throw new RuntimeException("cached size must match final content");
            }
        }
        setContent(content);
        return getContent();
    }

}
