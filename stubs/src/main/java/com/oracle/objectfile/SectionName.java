// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.objectfile;

import java.util.HashMap;
import java.util.Map;

/** The name of a kind of section, spelt as each object file format wants it. */
public class SectionName {
    /** Every name by the names it goes by. */
    protected static final Map<String, SectionName> NAMES_MAP = new HashMap<>();

    public static final SectionName TEXT = new SectionName("text");
    public static final SectionName SVM_HEAP = new SectionName("svm_heap");
    public static final SectionName DATA = new SectionName("data");
    public static final SectionName RODATA = new SectionName("rodata");

    private final String nameWithoutDot;

    public static class ProgbitsSectionName extends SectionName {
        public ProgbitsSectionName() {
            this("");
        }

        public ProgbitsSectionName(String arg0) {
            super(arg0);
        }

    }

    public String getPlatformIndependentName() {
        return "." + nameWithoutDot;
    }

    /** Mach-O spells section names with two underscores, the other formats with a dot. */
    public String getFormatDependentName(ObjectFile.Format arg0) {
        return arg0 == ObjectFile.Format.MACH_O ? "__" + nameWithoutDot : "." + nameWithoutDot;
    }
    public String getSegmentName(ObjectFile.Format f) { return null; }
    public SectionName(String arg0) {
        this.nameWithoutDot = arg0;
    }
}
