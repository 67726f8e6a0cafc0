package com.oracle.dwarf.info;

import com.oracle.dwarf.expr.DieEntry;
import com.oracle.dwarf.expr.DwarfAttribute;
import com.oracle.dwarf.expr.DwarfForm;
import com.oracle.dwarf.expr.DwarfTag;
import com.oracle.dwarf.expr.ExprBuilder;
import com.oracle.dwarf.expr.ExprOps;
import com.oracle.dwarf.section.DebugInfoSection;
import com.oracle.dwarf.section.AbbrevSection.AbbrevAttribute;

/** Base class for Dwarf entries that have a location. */
public abstract class LocatedEntry extends DebugEntry {

    private ExprOps locations;
    private DwarfForm locationForm;

    protected LocatedEntry(DwarfTag tag, DebugInfoSection section) {
        super(tag, section);
    }

    /** 
     * Reads the form of the location attribute in the current abbrev code.
     * This method needs to be called after an abbrev code is set.
     */
    protected final void readLocationForm() {
        // Leaves locationForm null if the abbrev has no DW_AT_location, which then selects the
        // location-list path.
        for (AbbrevAttribute attr : getAbbrev().attributes) {
            if (attr.attribute == DwarfAttribute.DW_AT_location) {
                this.locationForm = attr.form;
                break;
            }
        }
    }

    public boolean hasLocation() {
        return locations != null;
    }

    /** Adds a location description for the given address range. */
    public abstract LocatedEntry addRange(long addrLo, long addrHi, ExprBuilder locationExpr);

    /** Add a location description. */
    protected final void appendLocation(long addrLo, long addrHi, ExprBuilder locationExpr) {
        // With block1 the expression is stored inline and replaces any earlier one, so only the
        // last call counts.
        if (locationForm == DwarfForm.DW_FORM_block1) {
            // this location is not an offset into a location list entry
            // but the entire location in bytecode
            assert addrLo == -1 && addrHi == -1;
            locations = locationExpr;
        } else {
            // Each range must be non-empty, e.g. 0x10 to 0x20; equal bounds fail the assert.
            assert (addrLo < addrHi) : "Location list entries of zero or negative size are pointless";
            if (locations == null) {
                locations = new DieEntry();
            }
            assert locations instanceof DieEntry;
            ((DieEntry) locations).addEntry(addrLo, addrHi, locationExpr.toByteArray());
        }
    }

    protected final void writeLocation(AbbrevAttribute a, WriteContext c) {
        if (locationForm == DwarfForm.DW_FORM_block1) {
            a.form.write(c.out, ((ExprBuilder) locations).toByteArray());
        } else {
            assert locations instanceof DieEntry;
            // The form stores the list's position as returned by addLocationList, not the entries
            // themselves.
            a.form.write(c.out, c.sections.addLocationList((DieEntry) locations));
        }
    }

    protected final ExprOps getLocations() {
        return locations;
    }

    @Override
    protected Object attributeValue(DwarfAttribute attr) {
        switch (attr) {
            case DW_AT_location:
                return getLocations();
            default:
                return super.attributeValue(attr);
        }
    }
}
