// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter;

import java.util.SortedMap;
import java.util.TreeMap;

/** A report: a title, the name of what it reports on, and its sections by position. */
public class Report {
    final String title;
    final String name;
    final boolean includeExperimental;
    /** The sections in the order of their positions; a position without a section shows nothing. */
    final SortedMap<Integer, Section> sections = new TreeMap<>();

    public Report(String title, String name, boolean includeExperimental) {
        this.title = title;
        this.name = name;
        this.includeExperimental = includeExperimental;
    }

    /** Puts the section at the position, in place of one that was there. */
    public void addSectionAt(int position, Section section) {
        sections.put(position, section);
    }
}
