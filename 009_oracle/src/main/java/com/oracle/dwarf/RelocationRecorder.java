package com.oracle.dwarf;

import com.oracle.dwarf.section.RelocationContext;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.SectionName;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the relocations it is given in a list of its own instead of marking them in the object
 * file; sizes are measured with it, and the list is then dropped.
 */
public class RelocationRecorder implements RelocationContext {

    private record Relocation(ObjectFile.Element element, int offset, int size, SectionName target, boolean address) {
    }

    private final List<Relocation> relocations = new ArrayList<>();

    @Override
    public void addRelocation(ByteBuffer buffer, ObjectFile.Element element, int offset, int size, SectionName target, boolean address) {
        // Only recorded; the buffer is neither kept nor written to.
        relocations.add(new Relocation(element, offset, size, target, address));
    }

    @Override
    public ObjectFile.Element dependencyOf(ObjectFile.Element element) {
        // Null: nothing recorded here waits on another element.
        return null;
    }

    @Override
    public boolean recordsRelocations() {
        return true;
    }
}
