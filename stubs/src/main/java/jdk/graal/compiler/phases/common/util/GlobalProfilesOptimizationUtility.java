// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common.util;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionKey;

public class GlobalProfilesOptimizationUtility {

    /**
     * Always 0 here; the compiler's gives the value of one of the two options.
     */
    public static int selectOptionBySignificance(StructuredGraph arg0, OptionKey<Integer> arg1, OptionKey<Integer> arg2) {
        return 0;
    }

    public static boolean shouldPrioritizeForOptimization(StructuredGraph arg0) {
        return false;
    }
}
