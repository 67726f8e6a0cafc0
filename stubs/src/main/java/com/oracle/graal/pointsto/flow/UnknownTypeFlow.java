// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

/** The flow of values the older analysis could not follow: its state is unknown. */
public final class UnknownTypeFlow extends TypeFlow<Object> {
}
