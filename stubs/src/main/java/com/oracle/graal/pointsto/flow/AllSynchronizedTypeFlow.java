// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

/** All objects used for synchronization. */
public class AllSynchronizedTypeFlow extends TypeFlow<Object> {
}
