package com.oracle.dwarf.section;

import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.SectionName;

import java.nio.ByteBuffer;

/**
 * Where the debug sections put the relocations of the values they write, and which other element
 * their content waits for.
 */
public interface RelocationContext {

    /**
     * Records that the {@code size} bytes at {@code offset} of {@code element} refer to
     * {@code target}: an address in it when {@code address} is true, else an offset into it.
     */
    void addRelocation(ByteBuffer buffer, ObjectFile.Element element, int offset, int size, SectionName target, boolean address);

    /** The element whose content {@code element} needs first, or null. */
    ObjectFile.Element dependencyOf(ObjectFile.Element element);

    /**
     * Whether addRelocation keeps the relocations it is given; RelocationRecorder answers true.
     */
    boolean recordsRelocations();
}
