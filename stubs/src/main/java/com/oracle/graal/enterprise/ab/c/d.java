// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.ab.c;

import jdk.graal.compiler.options.OptionKey;

/** Options of path profiling. */
public final class d {
    private d() {
    }

    public static final OptionKey<e> PathProfilePolicy = new OptionKey<>(e.values()[0]);
    public static final OptionKey<Integer> PathProfileMaxTotalCounters = new OptionKey<>(Integer.MAX_VALUE);
}
