// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.replacements;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetCounter;
import jdk.vm.ci.code.TargetDescription;

public class VectorSnippets {
    public static class Templates {
        public Templates(OptionValues arg0, Providers arg1) { }
        public Templates(OptionValues arg0, SnippetCounter.Group.Factory arg1, Providers arg2, TargetDescription arg3, Object arg4) { }
    }
}
