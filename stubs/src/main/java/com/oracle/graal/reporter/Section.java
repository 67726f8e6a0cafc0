// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter;

import java.util.List;

import com.oracle.graal.reporter.component.Component;

/** A section of a build report: a name and the components shown under it. */
public abstract class Section {
    public abstract String name();

    public abstract List<Component> components();
}
