/*
 * Builds the frame section from one CIE followed by its FDEs in insertion order. Both size and
 * content read the CIE, so it must be set first. Size is the CIE size plus each FDE size. Content
 * writes the CIE, then each FDE at the current offset, asserting that every FDE starts on a
 * multiple of the CIE alignment. Dependencies are the minimal set plus relocation edges and an
 * edge from this content to the text section's virtual address.
 */
package com.oracle.dwarf.sections;

import com.oracle.dwarf.frame.FrameCie;
import com.oracle.dwarf.frame.FrameDescriptionEntry;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.ObjectFile.Element;
import com.oracle.objectfile.io.AssemblyBuffer;
import com.oracle.objectfile.io.OutputAssembler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FrameSection extends DwarfSection {
    /**
     * Must be set through setCie before size or content is decided; both dereference it.
     */
    private FrameCie cie;
    private List<FrameDescriptionEntry> fdes = new ArrayList<>();
    private RelocationSource relocationSource;

    protected FrameSection(ObjectFile owner, RelocationSource relocationSource) {
        super(owner, DwarfSectionName.DEBUG_FRAME);
        this.relocationSource = relocationSource;
    }

    protected void setCie(FrameCie cie) {
        this.cie = cie;
    }

    protected FrameCie getCie() {
        return cie;
    }

    protected void addFde(FrameDescriptionEntry fde) {
        fdes.add(fde);
    }

    @Override
    public Set<BuildDependency> getDependencies(Map<Element, LayoutDecisionMap> decisions) {
        // The minimal set adds an explicit edge from this content to the text element's virtual
        // address.
        return computeMinimalDependencies(decisions, relocationSource);
    }

    @Override
    public byte[] getOrDecideContent(Map<Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
        OutputAssembler oa = AssemblyBuffer.createOutputAssembler(getOwner().getByteOrder());
        this.cie.write(oa, relocationSource);
        for (FrameDescriptionEntry fde : fdes) {
            // The FDE's starting offset in the section is passed to write along with the
            // relocation source.
            int pos = oa.pos();
            // With an alignment of 8 and a CIE of 24 bytes, the first FDE starts at 24 and passes,
            // because 24 % 8 is 0.
            assert pos % cie.alignment == 0;
            fde.write(oa, relocationSource, pos);
        }
        setContent(oa.getBlob());
        return getContent();
    }

    @Override
    public int getOrDecideSize(Map<Element, LayoutDecisionMap> alreadyDecided, int sizeHint) {
        // Computed from the entries' own sizes without writing anything, so it must agree with the
        // byte count that getOrDecideContent produces.
        int size = 0;
        size += cie.getSize();
        for (FrameDescriptionEntry fde : fdes) {
            assert size % cie.alignment == 0;
            size += fde.getSize();
        }
        return size;
    }

    @Override
    public int getMemSize(Map<Element, LayoutDecisionMap> decisions) {
        // Memory size equals the computed file size, and the -1 hint is not used by that
        // computation.
        return getOrDecideSize(decisions, -1);
    }

    /* Passes the given address adjustment on to every FDE. */
    protected void adjustFdeAddresses(int vaddr) {
        for (FrameDescriptionEntry fde : fdes) {
            fde.adjustAddress(vaddr);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("frame\n");
        sb.append(cie);
        for (FrameDescriptionEntry fde : fdes) {
            sb.append('\n').append(fde);
        }
        return sb.append('\n').toString();
    }
}
