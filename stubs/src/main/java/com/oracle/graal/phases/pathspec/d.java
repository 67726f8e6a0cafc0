// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.pathspec;

/** The numbering of the blocks of a graph for path profiling; the obfuscated name is the compiler's. */
public class d {
}
