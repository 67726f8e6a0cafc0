// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.enterprise.phases.strings;

import jdk.graal.compiler.nodes.Invoke;
import org.graalvm.collections.EconomicSet;

public class StringBuilderOptimizationPhase {
    public StringBuilderOptimizationPhase(Object arg0) {
    }


    public static boolean isSubjectToForceInlineVerification(EconomicSet<Invoke> arg0, Invoke arg1) {
        return false;
    }
}
