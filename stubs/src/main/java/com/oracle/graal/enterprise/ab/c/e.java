// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.ab.c;

/** The policies of path profiling. */
public enum e {
    md
}
