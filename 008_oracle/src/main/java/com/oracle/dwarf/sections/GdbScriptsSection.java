/*
 * Produces a debug gdb scripts section that holds a single entry, a type byte followed by a
 * string. The entry is built the first time content is requested and is stored with setContent.
 * With a directory, the type is 0x4 and the string is the name, a newline, then the directory;
 * without one, the type is 0x1 and the string is the name alone. Size comes from that stored
 * content.
 */
package com.oracle.dwarf.sections;

import com.oracle.dwarf.RelocationRecorder;
import com.oracle.dwarf.section.DebugSection;
import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.ObjectFile.Element;
import com.oracle.objectfile.io.AssemblyBuffer;

import java.util.Map;
import java.util.Set;

public class GdbScriptsSection extends DebugSection {
    private final String scriptName;
    private String scriptDirectory;

    public GdbScriptsSection(ObjectFile owner, String scriptName, String scriptDirectory) {
        super(owner, DwarfSectionName.DEBUG_GDB_SCRIPTS);
        this.scriptName = scriptName;
        this.scriptDirectory = scriptDirectory;
    }

    @Override
    public byte[] getContent() {
        // Content is built only when none is stored yet, so later calls reuse the first result.
        if (super.getContent() == null) {
            var oa = AssemblyBuffer.createOutputAssembler(getOwner().getByteOrder());
            if (scriptDirectory != null) {
                oa.writeByte((byte) 0x4); // entry type, then name and directory in one string
                // A name "a.py" with directory "/x" becomes the single string "a.py\n/x".
                oa.writeString(scriptName + '\n' + scriptDirectory);
                setContent(oa.getBlob());
            } else {
                oa.writeByte((byte) 0x1); // entry type, then the name
                oa.writeString(scriptName);
                setContent(oa.getBlob());
            }
        }
        return super.getContent();
    }

    @Override
    public Element getOrCreateRelocationElement(long addend) {
        // This section provides no relocation element for any addend.
        return null;
    }

    @Override
    public Set<BuildDependency> getDependencies(Map<Element, LayoutDecisionMap> decisions) {
        // Uses a fresh RelocationRecorder, so the edges come only from that source and the
        // text address.
        return minimalDependencies(decisions, new RelocationRecorder());
    }

    @Override
    public byte[] getOrDecideContent(Map<Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
        return getContent();
    }

    @Override
    public int getOrDecideSize(Map<Element, LayoutDecisionMap> alreadyDecided, int sizeHint) {
        // Taken from the built content, so the reported size always matches the bytes returned by
        // getOrDecideContent.
        return getContent().length;
    }

    @Override
    public int getMemSize(Map<Element, LayoutDecisionMap> decisions) {
        return getOrDecideSize(decisions, -1);
    }
}
