// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.vector.replacements;

public class VectorIntrinsics {

    public static class Options {
        public static final jdk.graal.compiler.options.OptionKey<Boolean> Vectorization = new jdk.graal.compiler.options.OptionKey<>(true);
    }
}
