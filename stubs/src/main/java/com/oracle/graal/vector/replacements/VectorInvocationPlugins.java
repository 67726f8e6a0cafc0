// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.replacements;

import jdk.graal.compiler.options.OptionValues;

public class VectorInvocationPlugins {
    public static void registerPlugins(Object arg0, OptionValues arg1, Object arg2, boolean arg3) {}
}
