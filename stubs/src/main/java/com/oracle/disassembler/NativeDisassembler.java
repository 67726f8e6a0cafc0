// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.disassembler;

import com.oracle.dwarf.section.RelocationContext;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.SectionName;

import java.nio.ByteBuffer;

/**
 * How the debug sections are laid out in the image's object file. The stand-in object file is
 * written with its addresses decided (see {@link ObjectFile#write}), so the values the sections
 * write need no relocation, and no section's content waits for another element than its own
 * dependencies say.
 */
public class NativeDisassembler implements RelocationContext {
    private final ObjectFile objectFile;

    public NativeDisassembler(ObjectFile objectFile) {
        this.objectFile = objectFile;
    }

    @Override
    public void addRelocation(ByteBuffer buffer, ObjectFile.Element element, int offset, int size, SectionName target, boolean address) {
    }

    @Override
    public ObjectFile.Element dependencyOf(ObjectFile.Element element) {
        return null;
    }

    @Override
    public boolean recordsRelocations() {
        return objectFile.shouldRecordDebugRelocations();
    }
}
