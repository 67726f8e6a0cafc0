// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.ab;

/** Path profiling's visitors. */
public final class i {
    private i() {
    }

    /** Visits the path context of one graph. */
    public abstract static class e {
        protected void a(com.oracle.graal.enterprise.ac.b ctx) {
        }
    }
}
