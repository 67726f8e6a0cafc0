// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.pathspec.collection;

/** Makes the counters of path profiling; the obfuscated name is the compiler's. */
public interface e<T> {
    d<T> a(int slotCount, boolean noKeys);
}
