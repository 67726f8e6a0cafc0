/*
 * Base for type entries; getReferencedType returns the target held in the inherited typeRef.
 */
package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.section.DebugInfoSection;

public abstract class TypeDie extends DebugEntry {

    protected TypeDie(DwarfTag tag, DebugInfoSection section) {
        super(tag, section);
    }

    public TypeDie getReferencedType() {
        return typeRef.getTarget();
    }
}
