/*
 * Creates a debug section under a caller-given name and fills it with the listed strings, written
 * one after another. The bytes are built the first time content is requested and reused after
 * that. Size and memory size are the content length. No relocation element is created, and
 * dependencies are the minimal set computed with a fresh relocation recorder.
 */
package com.oracle.dwarf.sections;

import com.oracle.dwarf.RelocationRecorder;
import com.oracle.dwarf.section.DebugSection;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.ObjectFile.Element;
import com.oracle.objectfile.io.AssemblyBuffer;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class StringListSection extends DebugSection {
    private final List<String> strings;

    public StringListSection(ObjectFile owner, String sectionName, List<String> strings) {
        // Building a new DwarfSectionName registers the caller's name in the shared name map, so
        // isDwarfSectionName recognizes it afterward.
        super(owner, new DwarfSectionName(sectionName));
        this.strings = strings;
    }

    @Override
    public byte[] getContent() {
        if (super.getContent() == null) {
            var oa = AssemblyBuffer.createOutputAssembler(getOwner().getByteOrder());
            // Strings are written in list order, so the list order fixes their offsets in the
            // section.
            for (String filename : strings) {
                oa.writeString(filename);
            }
            setContent(oa.getBlob());
        }
        return super.getContent();

    }

    @Override
    public Element getOrCreateRelocationElement(long addend) {
        return null;
    }

    @Override
    public Set<BuildDependency> getDependencies(Map<Element, LayoutDecisionMap> decisions) {
        return minimalDependencies(decisions, new RelocationRecorder());
    }

    @Override
    public byte[] getOrDecideContent(Map<Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
        return getContent();
    }

    @Override
    public int getOrDecideSize(Map<Element, LayoutDecisionMap> alreadyDecided, int sizeHint) {
        // Calling this builds the content if it does not exist yet, so size and content always
        // come from the same bytes.
        return getContent().length;
    }

    @Override
    public int getMemSize(Map<Element, LayoutDecisionMap> decisions) {
        return getOrDecideSize(decisions, -1);
    }
}
