// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter;

/** A section of a build report that is marked as experimental. */
public abstract class ExperimentalSection extends Section {
}
