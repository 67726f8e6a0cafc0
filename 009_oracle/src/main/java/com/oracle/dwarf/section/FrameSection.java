/*
 * Produces a .debug_frame section from one common information entry followed by a list of frame
 * description entries. setHeader must be called before size or content is requested, because both
 * dereference the header. The size is the sum of the header's and the entries' computed sizes. The
 * content writes the header and then the entries in the order they were added, passing each the
 * shared relocation context. relocate shifts every entry's address by a given amount.
 */
package com.oracle.dwarf.section;

import com.oracle.dwarf.sections.DwarfSectionName;
import com.oracle.dwarf.frame.CommonInformationEntry;
import com.oracle.dwarf.frame.FrameDescriptionEntry;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.io.AssemblyBuffer;
import com.oracle.objectfile.io.OutputAssembler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FrameSection extends DebugSection {
    private CommonInformationEntry header;
    /**
     * Kept in insertion order, which is also the order in which entries are sized and written.
     */
    private List<FrameDescriptionEntry> entries = new ArrayList<>();
    private RelocationContext context;

    protected FrameSection(ObjectFile file, RelocationContext context) {
        super(file, DwarfSectionName.DEBUG_FRAME);
        this.context = context;
    }

    protected void setHeader(CommonInformationEntry header) {
        this.header = header;
    }

    protected CommonInformationEntry getHeader() {
        return header;
    }

    protected void addEntry(FrameDescriptionEntry entry) {
        entries.add(entry);
    }


    @Override
    public Set<BuildDependency> getDependencies(Map<ObjectFile.Element, LayoutDecisionMap> decisions) {
        return minimalDependencies(decisions, context);
    }

    @Override
    public byte[] getOrDecideContent(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
        OutputAssembler out = AssemblyBuffer.createOutputAssembler(getOwner().getByteOrder());
        header.writeTo(out, context);

        for (FrameDescriptionEntry entry : entries) {
            // every entry starts aligned to the address size
            int position = out.pos();
            // Each entry must begin at a multiple of the header's address size. With address size
            // 8, for example, positions 0, 8 and 16 pass, while 12 would fail the assert.
            assert position % header.addressSize == 0;
            // Each entry is given its own start offset within the section.
            entry.writeTo(out, context, position);
        }

        setContent(out.getBlob());
        return getContent();
    }


    @Override
    public int getOrDecideSize(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided, int sizeHint) {
        // Adds the header and entry sizes in the same order getOrDecideContent writes them, with
        // the same alignment check before each entry.
        int size = 0;
        size += header.computeSize();
        for (FrameDescriptionEntry entry : entries) {
            assert size % header.addressSize == 0;
            size += entry.computeSize();
        }
        return size;
    }

    @Override
    public int getMemSize(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided) {
        // Memory size is the same figure as the section size.
        return getOrDecideSize(alreadyDecided, -1);
    }

    /**
     * Shifts every description entry's address by slide; the header is left unchanged.
     */
    protected void relocate(int slide) {
        for (FrameDescriptionEntry entry : entries) {
            entry.advanceAddress(slide);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("frame\n");
        builder.append(header);
        for (FrameDescriptionEntry entry : entries) {
            builder.append('\n').append(entry);
        }
        return builder.append('\n').toString();
    }

}
