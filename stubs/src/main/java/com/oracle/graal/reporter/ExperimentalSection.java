// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter;

/** A section that a report shows only when it includes experimental sections, marked as such. */
public abstract class ExperimentalSection extends Section {
}
