package com.oracle.dwarf.section;

import com.oracle.dwarf.expr.DieEntry;
import com.oracle.objectfile.io.InputDisassembler;

/**
 * The sections that the entries of one unit refer to while the unit is written: the location lists
 * take their offsets in the order the entries hand them in, which is the order the ref section
 * wrote them.
 */
public class DebugSections {
    private final InputDisassembler locationLists;
    private final int locationListsSize;
    private int nextLocationList;

    public DebugSections(InputDisassembler locationLists, int locationListsSize) {
        this.locationLists = locationLists;
        this.locationListsSize = locationListsSize;
    }

    /** The offset of {@code list} in the location list section. */
    public int addLocationList(DieEntry list) {
        // Offsets accumulate, so each list must be added exactly once and in the order RefSection
        // wrote them; sizes 40 and 58 give offsets 0 and 40.
        int offset = nextLocationList;
        nextLocationList += list.getSize();
        // Checked only when assertions are enabled.
        assert nextLocationList <= locationListsSize : "location list beyond the written section";
        return offset;
    }
}
