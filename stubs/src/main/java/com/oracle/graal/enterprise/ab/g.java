// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.ab;

/** The paths counted in one graph. */
public class g {
}
