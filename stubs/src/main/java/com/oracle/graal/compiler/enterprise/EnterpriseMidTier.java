// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

import jdk.graal.compiler.options.OptionKey;

import jdk.graal.compiler.nodes.loop.LoopPolicies;
import jdk.graal.compiler.options.OptionValues;

public class EnterpriseMidTier {
    public static class Options {
        public static final OptionKey<Boolean> SerialWriteBarrierElimination = new OptionKey<>(false);
    }

    public LoopPolicies createLoopPolicies(OptionValues arg0) {
        return null;
    }
}
