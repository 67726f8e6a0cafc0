// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import org.graalvm.collections.EconomicMap;

public class GraalOptions {
    /** Whether the compiler replaces String methods with its own code. */
    public static final OptionKey<Boolean> EmitStringSubstitutions = new OptionKey<>(true);
    public static final OptionKey<Boolean> OptReadElimination = new OptionKey<>(true);
    public static final OptionKey<Boolean> ConditionalElimination = new OptionKey<>(true);

    public static class LoopUnswitch {
    }
    public static class TrackNodeSourcePosition {
        public static void update(EconomicMap<OptionKey<?>,Object> arg0, boolean arg1) {}

        public static Object getName() {
            return null;
        }

        public static boolean getDefaultValue() {
            return false;
        }
    }
    public static class VerifyPhases {
        public static boolean getValue(OptionValues arg0) { return false; }
    }
}
