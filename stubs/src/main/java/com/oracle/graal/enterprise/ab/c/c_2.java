// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.ab.c;

import com.oracle.graal.enterprise.ab.i;

/** A path context visitor of a phase. */
public abstract class c_2 extends i.e {
    protected final com.oracle.graal.enterprise.ab.e phase;

    protected c_2(com.oracle.graal.enterprise.ab.e phase) {
        this.phase = phase;
    }
}
