// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.pathspec;

import java.util.List;

import com.oracle.graal.phases.pathspec.collection.b;

import jdk.graal.compiler.options.OptionKey;

/** The path-profiling phase that counts every path. */
public abstract class DefaultPathProfilingPhase extends PathProfilingPhase {
    /** The options of this phase. */
    public static class d {
        public static final OptionKey<Integer> uA = new OptionKey<>(0);
        public static final OptionKey<e> uw = new OptionKey<>(e.uE);
    }

    /** The kinds of instrumentation. */
    public enum e {
        uE
    }

    /** Enumerates the paths of a region. */
    public interface PathEnumerator {
        Iterable<List<com.oracle.graal.phases.pathspec.collection.c>> c(b region);
    }

    /** Visits the regions of a graph and instruments their paths. */
    public abstract static class c extends PathProfilingPhase.e {
        private final PathProfilingPhase phase;

        protected c(PathProfilingPhase phase) {
            this.phase = phase;
        }

        /** Instruments a region; only the compiler can. */
        protected void a(b region) {
            throw new UnsupportedOperationException("regions are instrumented by the compiler");
        }

        /** The enumerator of the paths of regions; only the compiler has one. */
        protected PathEnumerator ea() {
            throw new UnsupportedOperationException("paths are enumerated by the compiler");
        }
    }
}
