// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.vector.replacements;

public class VectorIntrinsics {

    public static class Options {
        public static final jdk.graal.compiler.options.OptionKey<Boolean> Vectorization = new jdk.graal.compiler.options.OptionKey<>(true);
    }

    /** Registers the plugins of the vector intrinsics; without deoptimization, only those that need none. Only the compiler has them. */
    public static void registerPlugins(jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins plugins, jdk.graal.compiler.options.OptionValues options, boolean withoutDeoptimization) {
    }
}
