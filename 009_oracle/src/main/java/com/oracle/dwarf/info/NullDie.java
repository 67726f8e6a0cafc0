package com.oracle.dwarf.info;

import com.oracle.dwarf.section.AbbrevSection;

/**
 * The null entry, written as a single zero code; it ends a list of children.
 */
final class NullDie extends DebugEntry {
    /**
     * One shared instance; it carries no state.
     */
    static final NullDie NULL_DIE = new NullDie();

    private NullDie() {
        super(null, null);
    }

    @Override
    protected void writeAttribute(AbbrevSection.AbbrevAttribute attr, WriteContext ctx) {
    }
}
