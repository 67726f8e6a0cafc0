// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.pathprofiling;

import jdk.graal.compiler.options.OptionKey;

/** Turns the path counters of a run into a path profile. */
public abstract class PathProfiler {
    public static class Options {
        public static final OptionKey<String> PathProfileDumpFile = new OptionKey<>("path-profile.txt");
    }
}
