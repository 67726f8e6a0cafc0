// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.runtime;

import jdk.graal.compiler.options.OptionKey;

/** The runtime's engine options that this project reads. */
public final class OptimizedRuntimeOptions {
    /** Whether compilations and their adapters are logged. */
    public static final OptionKey<Boolean> TraceCompilation = new OptionKey<>(false);

    private OptimizedRuntimeOptions() {
    }
}
