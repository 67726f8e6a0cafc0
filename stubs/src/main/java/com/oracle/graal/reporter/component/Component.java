// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.component;

/** A part of a report section: a table, chart or other view of its data. */
public abstract class Component {
}
