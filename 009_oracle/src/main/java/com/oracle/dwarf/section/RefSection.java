/*
 * Builds the DEBUG_LOC section by walking the registered providers in the order they were added,
 * and writing each location list back to back in the owner's byte order. DebugSections hands out
 * offsets in that same order, so changing the order here would move lists away from the offsets
 * the entries refer to.
 */
package com.oracle.dwarf.section;

import com.oracle.dwarf.sections.DwarfSectionName;
import com.oracle.dwarf.expr.DieEntry;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.io.AssemblyBuffer;
import com.oracle.objectfile.io.OutputAssembler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The location list section: the lists of all entries that the providers yield, one after the
 * other.
 */
public class RefSection extends DebugSection {
    private final RelocationContext context;
    /**
     * The providers are stored as iterables and walked only when the content is decided, so lists
     * that a provider holds by then are included.
     */
    private final List<Iterable<DieEntry>> providers = new ArrayList<>();

    public RefSection(ObjectFile file, RelocationContext context) {
        super(file, DwarfSectionName.DEBUG_LOC);
        this.context = context;
    }

    public void addDieProvider(Iterable<DieEntry> provider) {
        providers.add(provider);
    }

    @Override
    public Set<BuildDependency> getDependencies(Map<ObjectFile.Element, LayoutDecisionMap> decisions) {
        return defaultDependencies(decisions, context);
    }

    @Override
    public byte[] getOrDecideContent(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
        // A new assembler is made on each call, so a repeated call rebuilds the content instead of
        // appending to it.
        OutputAssembler out = AssemblyBuffer.createOutputAssembler(getOwner().getByteOrder());
        for (Iterable<DieEntry> provider : providers) {
            for (DieEntry list : provider) {
                list.writeTo(out);
            }
        }
        // The bytes are stored as the section content and then returned, so both give the same
        // bytes.
        setContent(out.getBlob());
        return getContent();
    }
}
