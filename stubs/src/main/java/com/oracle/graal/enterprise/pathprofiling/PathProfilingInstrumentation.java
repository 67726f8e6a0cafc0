// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.pathprofiling;

import jdk.graal.compiler.options.OptionKey;

/** The instrumentation that counts the paths of a graph. */
public final class PathProfilingInstrumentation {
    private PathProfilingInstrumentation() {
    }

    public static class Options {
        public static final OptionKey<Integer> PathProfileMaxTotalCounters = new OptionKey<>(1000000);
    }
}
