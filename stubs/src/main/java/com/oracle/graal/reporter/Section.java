// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter;

import java.util.List;

import com.oracle.graal.reporter.component.Component;

/** A section of a report: its name and the components shown under it, in order. */
public abstract class Section {
    public abstract String name();

    public abstract List<Component> components();
}
