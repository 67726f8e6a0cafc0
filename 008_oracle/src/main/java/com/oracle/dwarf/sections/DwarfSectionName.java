/*
 * Names the DWARF debug sections as shared constants. Constructing any name registers it in the
 * shared name map, both under its platform-independent name and under its name for every object
 * format, so a lookup by any of those strings finds the same descriptor. On Mach-O these sections
 * go in the __DWARF segment, while other formats use the segment chosen by the base class.
 */
package com.oracle.dwarf.sections;

import com.oracle.objectfile.ObjectFile.Format;
import com.oracle.objectfile.SectionName;

public class DwarfSectionName extends SectionName {
    /**
     * Each constant is built during class initialization, so all these names are registered as
     * soon as the class is loaded.
     */
    public static final DwarfSectionName DEBUG_ABBREV = new DwarfSectionName("debug_abbrev");
    public static final DwarfSectionName DEBUG_ARANGES = new DwarfSectionName("debug_aranges");
    public static final DwarfSectionName DEBUG_FRAME = new DwarfSectionName("debug_frame");
    public static final DwarfSectionName DEBUG_INFO = new DwarfSectionName("debug_info");
    public static final DwarfSectionName DEBUG_INLINED = new DwarfSectionName("debug_inlined");
    public static final DwarfSectionName DEBUG_LINE = new DwarfSectionName("debug_line");
    public static final DwarfSectionName DEBUG_LOC = new DwarfSectionName("debug_loc");
    public static final DwarfSectionName DEBUG_MACINFO = new DwarfSectionName("debug_macinfo");
    public static final DwarfSectionName DEBUG_MACRO = new DwarfSectionName("debug_macro");
    public static final DwarfSectionName DEBUG_PUBNAMES = new DwarfSectionName("debug_pubnames");
    public static final DwarfSectionName DEBUG_PUBTYPES = new DwarfSectionName("debug_pubtypes");
    public static final DwarfSectionName DEBUG_RANGES = new DwarfSectionName("debug_ranges");
    public static final DwarfSectionName DEBUG_STR = new DwarfSectionName("debug_str");
    public static final DwarfSectionName DEBUG_TYPES = new DwarfSectionName("debug_types");
    public static final DwarfSectionName DEBUG_GDB_SCRIPTS = new DwarfSectionName("debug_gdb_scripts");

    @Override
    public String getSegmentName(Format f) {
        switch (f) {
            case MACH_O:
                return "__DWARF";
            default:
                return super.getSegmentName(f);
        }
    }

    public static boolean isDwarfSectionName(String name) {
        // Returns false both for a string that was never registered and for one registered by a
        // section name that is not a DWARF name.
        SectionName sn = NAMES_MAP.get(name);
        return (sn != null && sn instanceof DwarfSectionName);
    }

    protected DwarfSectionName(String nameWithoutDot) {
        // The superclass constructor runs first, so the platform-independent and format-dependent
        // names can be computed from the stored name below.
        super(nameWithoutDot);
        /*
         * Register this descriptor under its platform-independent name and under the
         * format-dependent name of every format.
         */
        NAMES_MAP.put(getPlatformIndependentName(), this);
        // When two descriptors map the same string, the later one replaces the earlier entry in
        // the map.
        for (Format f : Format.values()) {
            NAMES_MAP.put(getFormatDependentName(f), this);
        }
    }
}
