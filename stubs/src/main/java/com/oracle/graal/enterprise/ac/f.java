// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.ac;

/** The source ids of the graphs whose paths are counted. */
public class f<T> {
}
