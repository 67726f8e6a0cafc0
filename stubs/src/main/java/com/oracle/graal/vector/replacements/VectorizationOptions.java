// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.replacements;

import jdk.graal.compiler.options.OptionKey;

/** The options of the vectorizing compiler. */
public final class VectorizationOptions {
    private VectorizationOptions() {
    }

    public static class Options {
        public static final OptionKey<Boolean> Vectorization = new OptionKey<>(true);
    }
}
